/*
 * Renders the download list. Tasks with an empty folder appear as separate cards. Tasks that share
 * the first segment of their folder path are gathered into one group card with combined progress.
 * A task's status is an integer read the same way everywhere here: 0 waiting, 1 downloading, 2
 * paused, 3 done, anything else failed. Deleting from a card or a group only records the task in
 * pendingDelete, and the confirmation dialog then calls the view model's delete. The size, speed
 * and time formatters and the clipboard helper are public, and CloudScreen also uses formatSize.
 */
package com.eldeza.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.DownloadStats
import com.eldeza.app.ui.viewmodel.DownloadViewModel

/** The Download tab: single tasks as cards, a folder's tasks in one group; deleting asks first. */
@Composable
fun DownloadScreen(downloadViewModel: DownloadViewModel, onGoToSettings: () -> Unit) {
    // Stats come as a map keyed by task id. A task with no entry simply has no speed line.
    val tasks by downloadViewModel.tasks.collectAsState()
    val stats = downloadViewModel.stats.collectAsState()
    val pendingDelete = remember { mutableStateOf<DownloadTaskEntity?>(null) }
    if (tasks.isEmpty()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("暂无下载任务")
            TextButton(onClick = onGoToSettings) { Text("下载设置") }
        }
    }
    // Groups by the folder's first segment. A folder of "" stays in the "" group as a single card,
    // while "Movies/S1" and "Movies" both fall under "Movies".
    val groups = tasks.groupBy { it.folder.substringBefore('/') }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each callback is remembered per task, so a card gets the same lambdas until the task
        // value changes.
        groups[""]?.let { single ->
            items(single, key = { it.id }) { task ->
                DownloadTaskCard(
                    task, stats.value[task.id],
                    remember(downloadViewModel, task) { PauseTaskAction(downloadViewModel, task) },
                    remember(downloadViewModel, task) { ResumeTaskAction(downloadViewModel, task) },
                    remember(task) { DeleteTaskAction(task, pendingDelete) },
                    remember(downloadViewModel, task) { RedownloadTaskAction(downloadViewModel, task) },
                    onOpen = { downloadViewModel.open(task) },
                )
            }
        }
        // The "folder:" prefix keeps group keys apart from the Long ids used as keys for single
        // cards.
        items(groups.keys.filter { it.isNotEmpty() }, key = { "folder:$it" }) { folder ->
            FolderDownloadGroup(folder, groups.getValue(folder), stats.value, downloadViewModel::pause, downloadViewModel::resume,
                { pendingDelete.value = it }, downloadViewModel::redownload, onOpen = downloadViewModel::open)
        }
    }
    // This one dialog serves both single cards and group rows. Confirming deletes by id and clears
    // pendingDelete.
    pendingDelete.value?.let { task ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除任务") },
            text = { Text("删除「${task.fileName}」及已下载的文件？") },
            confirmButton = { TextButton(onClick = { downloadViewModel.delete(task.id); pendingDelete.value = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
}

/**
 * A done task always shows full. Otherwise progress is downloaded over total, clamped to 0..1. For
 * example, 50 of 200 gives 0.25, and an unknown total of 0 gives 0.
 */
private fun fraction(task: DownloadTaskEntity) = when {
    task.status == 3 -> 1f
    task.totalBytes > 0 -> (task.downloadedBytes.toFloat() / task.totalBytes).coerceIn(0f, 1f)
    else -> 0f
}

/**
 * Any status outside 0 to 3 reads as failed.
 */
private fun statusText(task: DownloadTaskEntity) = when (task.status) {
    0 -> "等待中"; 1 -> "下载中"; 2 -> "已暂停"; 3 -> "已完成"; else -> "下载失败"
}

/** Pause or resume, open when done, the menu and delete, for one task. */
@Composable
private fun TaskButtons(task: DownloadTaskEntity, onPause: () -> Unit, onResume: () -> Unit, onDelete: () -> Unit, onRedownload: () -> Unit, onOpen: () -> Unit) {
    // The context is read here because the menu dialog content receives it.
    val context = LocalContext.current
    val showMenu = remember { mutableStateOf(false) }
    // Waiting and downloading offer pause, while paused and status 4 offer resume. Any other
    // status, including done, offers open.
    when (task.status) {
        0, 1 -> IconButton(onClick = onPause) { Icon(Icons.Filled.Pause, "暂停") }
        2, 4 -> IconButton(onClick = onResume) { Icon(Icons.Filled.PlayArrow, "继续") }
        else -> TextButton(onClick = onOpen) { Text("打开") }
    }
    IconButton(onClick = { showMenu.value = true }) { Icon(Icons.Filled.MoreVert, "更多") }
    IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "删除") }
    // The menu is a dialog rather than a dropdown. Its content and dismiss button come from
    // helpers that receive showMenu, so they can close it.
    if (showMenu.value) {
        AlertDialog(
            onDismissRequest = { setMenuShown(showMenu, false) },
            text = { DownloadTaskCardActions(context, task, onRedownload, onDelete, showMenu)() },
            confirmButton = { DownloadTaskCardDismissButton(showMenu)() },
        )
    }
}

@Composable
fun DownloadTaskCard(
    task: DownloadTaskEntity, stats: DownloadStats?, onPause: () -> Unit, onResume: () -> Unit, onDelete: () -> Unit, onRedownload: () -> Unit,
    modifier: Modifier = Modifier, onOpen: () -> Unit = {},
) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            DownloadTaskCardFileName(task)()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${statusText(task)} · ${formatSize(task.downloadedBytes)} / ${formatSize(task.totalBytes)}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TaskButtons(task, onPause, onResume, onDelete, onRedownload, onOpen)
            }
            // The progress area animates away once the task is done, leaving only the name and
            // status line.
            AnimatedVisibility(visible = task.status != 3) {
                // Receives whether the task is downloading, its live stats and its fraction.
                DownloadTaskCardAnimatedContent(task.status == 1, stats, fraction(task), task)(this)
            }
        }
    }
}

/** A folder's tasks: its progress over all of them, and a row for each. */
@Composable
fun FolderDownloadGroup(
    folder: String, tasks: List<DownloadTaskEntity>, stats: Map<Long, DownloadStats>, onPause: (Long) -> Unit, onResume: (Long) -> Unit,
    onDelete: (DownloadTaskEntity) -> Unit, onRedownload: (DownloadTaskEntity) -> Unit, modifier: Modifier = Modifier, onOpen: (DownloadTaskEntity) -> Unit = {},
) {
    // Totals are summed over the whole group.
    val total = tasks.sumOf { it.totalBytes }
    // The group counts as done only when every task has status 3.
    val done = tasks.all { it.status == 3 }
    // For example, totals of 100 and 300 with 100 and 50 downloaded give 150/400 = 0.375. Unlike
    // fraction(), this value is not clamped.
    val fraction = if (done) 1f else if (total > 0) tasks.sumOf { it.downloadedBytes }.toFloat() / total else 0f
    val context = LocalContext.current
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📁 $folder（${tasks.size}）", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.small) { FolderDownloadGroupProgressLabel(done, fraction)() }
            }
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            tasks.forEach { task ->
                val showMenu = remember(task.id) { mutableStateOf(false) }
                // Tapping anywhere on a row opens its menu.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { showMenu.value = true }) {
                    Column(Modifier.weight(1f)) {
                        // The row title drops the group segment. Folder "Movies/S1" with file
                        // a.mkv shows "S1/a.mkv", and folder "Movies" shows just "a.mkv".
                        DownloadSubTaskRowTitle(task.folder.substringAfter('/', "").let { if (it.isEmpty()) task.fileName else "$it/${task.fileName}" })()
                        val s = stats[task.id]
                        // Speed, remaining time and chunk count appear only while downloading and
                        // once stats exist. Otherwise the status word is shown.
                        Text(if (task.status == 1 && s != null) "${formatSpeed(s.speed)} · 剩余 ${formatRemain(s.remainMillis)} · ${s.chunkCount} 线程" else statusText(task), style = MaterialTheme.typography.bodySmall)
                    }
                    TaskButtons(task, { onPause(task.id) }, { onResume(task.id) }, { onDelete(task) }, { onRedownload(task) }, { onOpen(task) })
                }
                if (showMenu.value) {
                    AlertDialog(
                        onDismissRequest = { showMenu.value = false },
                        text = { DownloadSubTaskRowMenu(context, task, { onRedownload(task) }, { onDelete(task) }, showMenu)() },
                        confirmButton = { DownloadSubTaskRowDismissButton(showMenu)() },
                    )
                }
            }
        }
    }
}

/**
 * Uses binary units with the Int thresholds widened to Long. For example, 1536 gives "1.5 KB", 3
 * << 30 gives "3.00 GB", and anything under 1024 is shown in bytes.
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1 shl 30 -> "%.2f GB".format(bytes / (1 shl 30).toDouble())
    bytes >= 1 shl 20 -> "%.1f MB".format(bytes / (1 shl 20).toDouble())
    bytes >= 1 shl 10 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * For example, 2097152 gives "2.0 MB/s".
 */
fun formatSpeed(bytesPerSecond: Long) = formatSize(bytesPerSecond) + "/s"

/**
 * Milliseconds are truncated to whole seconds. For example, 3725000 gives "1:02:05", and 65000
 * gives "01:05" because hours are dropped below one hour.
 */
fun formatRemain(millis: Long): String {
    val s = millis / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}

fun copyToClipboard(context: Context, text: String) {
    // The !! throws if the clipboard service cannot be obtained. The clip is labelled "link".
    context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", text))
}

/**
 * Writes the flag. Used as onDismissRequest by TaskButtons' menu dialog.
 */
fun setMenuShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

/** The fixed button labels of the download cards' menus. */
object DownloadMenuLabels {
    val cancel: @Composable RowScope.() -> Unit = { Text("取消") }
    val copyLink: @Composable RowScope.() -> Unit = { Text("复制直链") }
    val redownload: @Composable RowScope.() -> Unit = { Text("重新下载") }
    val remove: @Composable RowScope.() -> Unit = { Text("移除") }
}
