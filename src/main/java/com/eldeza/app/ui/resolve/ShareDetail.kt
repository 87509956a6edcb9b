package com.eldeza.app.ui.resolve

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.model.ShareSession
import com.eldeza.app.ui.screens.formatSize
import com.eldeza.app.ui.viewmodel.ResolveViewModel

/** An open share: its files, selection, download of the selection and the bookmark action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareDetailScreen(
    session: ShareSession,
    files: List<ShareFile>,
    viewModel: ResolveViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onBackClick: () -> Unit,
    onTopBarBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onTopBarBackClick)
    Column(modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onTopBarBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回上级") }
            Text(session.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = { viewModel.addBookmark() }) { Icon(Icons.Outlined.BookmarkAdd, "收藏") }
            TextButton(onClick = viewModel::selectAll) { ShareDetailSelectAllLabel(viewModel, files) }
        }
        LazyColumn(Modifier.weight(1f).nestedScroll(scrollBehavior.nestedScrollConnection)) {
            items(files, key = { it.id }) { file ->
                ShareFileRow(
                    file,
                    onClick = { if (file.isDir) viewModel.openFolder(file) else viewModel.toggle(file) },
                    onCheckedChange = { viewModel.toggle(file) },
                    selected = file in viewModel.selected,
                    selectionMode = true,
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp)) {
            TextButton(onClick = onBackClick) { Text("重新解析") }
            Button(onClick = viewModel::downloadSelected, enabled = viewModel.selected.isNotEmpty(), modifier = Modifier.weight(1f)) {
                Text("下载所选（${viewModel.selected.size}）")
            }
        }
    }
}

/** A file or folder line; with selectionMode a checkbox shows whether it is selected. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShareFileRow(
    file: ShareFile,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    selected: Boolean = false,
    selectionMode: Boolean = false,
    modifier: Modifier? = null,
) {
    Row(
        (modifier ?: Modifier).fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (file.isDir) Icons.Filled.Folder else Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!file.isDir) Text(formatSize(file.size), style = MaterialTheme.typography.bodySmall)
        }
        trailing?.invoke()
        if (selectionMode) Checkbox(checked = selected, onCheckedChange = onCheckedChange)
    }
}
