/*
 * Builds the Cloud tab: six drive cards in a fixed order, each showing sign-in state and quota, an
 * account dialog for each drive, and a full-screen file browser for a signed-in drive. CloudScreen
 * keeps two lists of six flags that share one index with the accounts, the view models and the
 * quota flows, so a card's position selects everything about it. When an open flag is set and its
 * drive is signed in, the browser replaces the card list. DriveBrowser works with any
 * CloudViewModel. Only when the model is a QuarkCloudViewModel does it add the move, share, rename
 * and delete actions through QuarkActionSheet.
 */
package com.eldeza.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.network.Quota
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel
import com.eldeza.app.ui.viewmodel.C139CloudViewModel
import com.eldeza.app.ui.viewmodel.CloudViewModel
import com.eldeza.app.ui.viewmodel.DownloadViewModel
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel
import com.eldeza.app.ui.viewmodel.QuarkCloudUiState
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel
import com.eldeza.app.ui.viewmodel.UCCoudViewModel
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

/** A drive as its card shows it; nickname is null while signed out. */
data class DriveAccount(val name: String, val nickname: String?) {
    /**
     * Only null counts as signed out, so an empty nickname still counts as signed in.
     */
    fun isLoggedIn() = nickname != null
}

/** The Cloud tab: a card per drive with its quota; a signed-in drive's files open in a browser. */
@Composable
fun CloudScreen(
    quarkAccountState: QuarkAccountEntity?,
    ucAccountState: UCAccountEntity?,
    xunleiAccountState: XunleiAccountEntity?,
    baiduAccountState: BaiduAccountEntity?,
    c139AccountState: C139AccountEntity?,
    pan123AccountState: Pan123AccountEntity?,
    onGoToQuark: () -> Unit,
    onGoToUC: () -> Unit,
    onGoToXunlei: () -> Unit,
    onGoToBaidu: () -> Unit,
    onGoToC139: () -> Unit,
    onGoToPan123: () -> Unit,
    quarkCloudViewModel: QuarkCloudViewModel,
    ucCloudViewModel: UCCoudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    baiduCloudViewModel: BaiduCloudViewModel,
    c139CloudViewModel: C139CloudViewModel,
    pan123CloudViewModel: Pan123CloudViewModel,
    driveQuotaViewModel: DriveQuotaViewModel,
    downloadViewModel: DownloadViewModel,
    onGoToResolve: (String) -> Unit,
    onGoToShare: (String, String) -> Unit,
) {
    // One open flag and one account-sheet flag per drive, in the cards' order.
    val open = remember { List(6) { mutableStateOf(false) } }
    // A set flag shows that drive's account dialog, which is composed near the end of CloudScreen.
    val sheet = remember { List(6) { mutableStateOf(false) } }
    // The order must match accounts, quotas and the open and sheet flags, because all of them are
    // read by the same index.
    val models = listOf(quarkCloudViewModel, ucCloudViewModel, xunleiCloudViewModel, baiduCloudViewModel, c139CloudViewModel, pan123CloudViewModel)
    val accounts = listOf(
        DriveAccount("夸克网盘", quarkAccountState?.nickname), DriveAccount("UC网盘", ucAccountState?.nickname),
        DriveAccount("迅雷云盘", xunleiAccountState?.nickname), DriveAccount("百度网盘", baiduAccountState?.nickname),
        DriveAccount("139云盘", c139AccountState?.nickname), DriveAccount("123云盘", pan123AccountState?.nickname),
    )
    // DriveAccount is a data class, so a rebuilt but equal list does not restart this effect.
    // Quotas are refreshed on first show and again whenever any nickname changes, such as on
    // sign-in or sign-out.
    LaunchedEffect(accounts) { driveQuotaViewModel.refresh() }
    // The lowest set flag wins, and the result is -1 when none is set.
    val shown = open.indexOfFirst { it.value }
    // An open flag whose drive is signed out is ignored and left set, so the card list shows
    // instead.
    if (shown >= 0 && accounts[shown].isLoggedIn()) {
        // The browser's back clears only this drive's flag, which returns the screen to the cards.
        DriveBrowser(accounts[shown].name, models[shown], onBack = { open[shown].value = false }, onGoToShare = onGoToShare)
        // Returning here keeps the cards and account dialogs out of composition while the browser
        // is shown.
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each of the first five cards gets its account, the quota model, its own open and sheet
        // flags, and its sign-in callback.
        item { QuarkAccountItem(accounts[0], driveQuotaViewModel, open[0], onGoToQuark, sheet[0]) }
        item { UcAccountItem(accounts[1], driveQuotaViewModel, open[1], onGoToUC, sheet[1]) }
        item { XunleiAccountItem(accounts[2], driveQuotaViewModel, open[2], onGoToXunlei, sheet[2]) }
        item { BaiduAccountItem(accounts[3], driveQuotaViewModel, open[3], onGoToBaidu, sheet[3]) }
        item { C139AccountItem(accounts[4], driveQuotaViewModel, open[4], onGoToC139, sheet[4]) }
        item {
            // The last card is built inline. When signed in, a tap opens the browser and the
            // refresh icon opens the account dialog. When signed out, a tap starts sign-in, and
            // the null callback hides the icon.
            DriveAccountCard(
                account = accounts[5],
                quota = driveQuotaViewModel.pan123Quota.collectAsState().value,
                onAvatarClick = if (accounts[5].isLoggedIn()) ({ open[5].value = true }) else onGoToPan123,
                onRefreshInfo = if (accounts[5].isLoggedIn()) ({ sheet[5].value = true }) else null,
            )
        }
    }
    // This list is in the same index order as accounts, so quotas[i] belongs to accounts[i].
    val quotas = listOf(driveQuotaViewModel.quarkQuota, driveQuotaViewModel.ucQuota, driveQuotaViewModel.xunleiQuota,
        driveQuotaViewModel.baiduQuota, driveQuotaViewModel.c139Quota, driveQuotaViewModel.pan123Quota)
    // Every set flag gets its own dialog, so more than one can be stacked.
    sheet.forEachIndexed { i, flag ->
        if (flag.value) {
            // The quota flow is collected only while this dialog is composed. A null value shows a
            // loading message instead of used/total.
            val quota = quotas[i].collectAsState().value
            // The refresh button reloads quotas through driveQuotaViewModel and leaves the dialog
            // open. Only the close button or an outside tap clears the flag.
            AlertDialog(
                onDismissRequest = { flag.value = false },
                title = { Text(accounts[i].name) },
                text = { Text("账号：${accounts[i].nickname}\n" + (quota?.let { "已用 ${formatSize(it.used)} / ${formatSize(it.total)}" } ?: "容量读取中")) },
                confirmButton = { TextButton(onClick = { driveQuotaViewModel.refresh() }) { Text("刷新") } },
                dismissButton = { TextButton(onClick = { flag.value = false }) { Text("关闭") } },
            )
        }
    }
}

@Composable
fun DriveAccountCard(account: DriveAccount, quota: Quota?, onAvatarClick: () -> Unit, onRefreshInfo: (() -> Unit)?) {
    // The whole card is the tap target. The caller decides whether a tap signs in or opens the
    // browser.
    Card(Modifier.fillMaxWidth().clickable(onClick = onAvatarClick)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(account.name, style = MaterialTheme.typography.titleMedium)
                Text(account.nickname ?: "未登录，点击登录", style = MaterialTheme.typography.bodySmall)
                // The bar is drawn only when the quota is known and the total is positive, so the
                // division never has a zero divisor. For example, 5 GiB used of 20 GiB gives a
                // progress of 0.25 and the text "5.00 GB / 20.00 GB".
                if (quota != null && quota.total > 0) {
                    LinearProgressIndicator(progress = { quota.used.toFloat() / quota.total }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    Text("${formatSize(quota.used)} / ${formatSize(quota.total)}", style = MaterialTheme.typography.labelSmall)
                }
            }
            // A null callback leaves out the refresh icon.
            onRefreshInfo?.let { IconButton(onClick = it) { Icon(Icons.Filled.Refresh, "账号信息") } }
        }
    }
}

/** A signed-in drive's files: folders open, back goes up, files are selected and downloaded; Quark's files also act. */
@Composable
private fun DriveBrowser(title: String, viewModel: CloudViewModel, onBack: () -> Unit, onGoToShare: (String, String) -> Unit) {
    // Keyed on the model, so listing runs once each time a drive's browser is shown and not on
    // every recomposition.
    LaunchedEffect(viewModel) { viewModel.refresh() }
    // viewModel.back() returns false at the root. Back therefore climbs one folder at a time, and
    // at the root it leaves the browser.
    BackHandler { if (!viewModel.back()) onBack() }
    // Non-null only for the Quark model. It turns on long-press actions, the "more" button and the
    // action sheets.
    val quark = viewModel as? QuarkCloudViewModel
    // The file whose single-file sheet is open, or null when that sheet is hidden.
    val action = remember { mutableStateOf<ShareFile?>(null) }
    // The single-file sheet's current step. The sheet is reset to MENU on every long press.
    val step = remember { mutableStateOf(ActionStep.MENU) }
    // The selection sheet's step. Null hides that sheet.
    val batch = remember { mutableStateOf<BatchStep?>(null) }
    val state = viewModel.state
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { if (!viewModel.back()) onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            // At the root the path is empty, so the drive's name is shown as the title.
            Text(viewModel.path.lastOrNull()?.name ?: title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Select-all is offered only while files are loaded. For other drives, the label
            // switches to deselect once every loaded file is selected.
            if (state is QuarkCloudUiState.Loaded) TextButton(onClick = viewModel::selectAll) {
                if (quark != null) SelectAllTextLabel(quark, state)(this)
                else Text(if (viewModel.selected.size == state.files.size) "取消全选" else "全选")
            }
        }
        when (state) {
            is QuarkCloudUiState.Loading -> LoadingContent()
            is QuarkCloudUiState.Error -> Text(state.message, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            is QuarkCloudUiState.Loaded -> LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by file id, so state follows a file when the list changes.
                items(state.files, key = { it.id }) { file ->
                    ShareFileRow(
                        file, onClick = { if (file.isDir) viewModel.openFolder(file) else viewModel.toggle(file) },
                        onLongClick = quark?.let { { step.value = ActionStep.MENU; action.value = file } },
                        onCheckedChange = { viewModel.toggle(file) }, selected = file in viewModel.selected, selectionMode = true,
                    )
                }
            }
        }
        // The action bar appears only while something is selected, and the download button shows
        // how many items are selected.
        if (viewModel.selected.isNotEmpty()) Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.download() }, modifier = Modifier.weight(1f)) { Text("下载（${viewModel.selected.size}）") }
            if (quark != null) TextButton(onClick = { batch.value = BatchStep.MENU }) { Text("更多") }
        }
    }
    // Other drives have no action sheets, so composition stops here for them.
    if (quark == null) return
    // The step travels as an enum name. onStep turns it back with ActionStep.valueOf.
    action.value?.let { file ->
        QuarkActionSheet(quark, listOf(file), step.value.name, { step.value = ActionStep.valueOf(it) }, { action.value = null }, onGoToShare)
    }
    // The selection is copied with toList when this recomposes, and the same sheet is used with
    // BatchStep.
    batch.value?.let { b ->
        QuarkActionSheet(quark, quark.selected.toList(), b.name, { batch.value = BatchStep.valueOf(it) }, { batch.value = null }, onGoToShare)
    }
}

/** Quark's file actions for one file (ActionStep) or the selection (BatchStep): move, share, rename, delete. */
@Composable
private fun QuarkActionSheet(
    viewModel: QuarkCloudViewModel, files: List<ShareFile>, step: String, onStep: (String) -> Unit, onClose: () -> Unit, onGoToShare: (String, String) -> Unit,
) {
    // Single mode needs exactly one file and an empty selection. A long press made while files are
    // selected gets the batch menu and the count title, even for one file.
    val single = files.size == 1 && viewModel.selected.isEmpty()
    // The remember has no key, so the rename text starts as the first file's name when the sheet
    // opens and keeps later edits.
    val name = remember { mutableStateOf(files.first().name) }
    // There is no confirm button at MENU. At any other step, confirm runs that step's action on
    // files and then closes the sheet. Any step that is not MOVE, RENAME or SHARE is treated as
    // delete. SHARE passes the result on to onGoToShare with "quark".
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (single) files.first().name else "已选 ${files.size} 项") },
        text = {
            when (step) {
                "MENU" -> Column {
                    (if (single) ActionStep.entries.map { it.name } else BatchStep.entries.map { it.name }).filter { it != "MENU" }.forEach { s ->
                        TextButton(onClick = { if (s == "MOVE") viewModel.openMoveFolder(null); onStep(s) }) {
                            // getValue throws for a missing key. Every step name other than MENU
                            // in ActionStep and BatchStep therefore needs a label here. Choosing
                            // MOVE also calls openMoveFolder(null) before the step changes.
                            Text(mapOf("MOVE" to "移动", "SHARE" to "分享", "RENAME" to "重命名", "DELETE" to "删除").getValue(s))
                        }
                    }
                }
                "MOVE" -> Column {
                    // Shows the move target chosen so far, built from movePath. A bare "/" means
                    // the root.
                    Text("移动到：/" + viewModel.movePath.joinToString("/") { it.name })
                    // The folders listed in the move step come from the view model's move listing.
                    val folders = viewModel.moveFolders
                    // The list is capped at 300 dp high, so a long folder list scrolls inside the
                    // dialog.
                    LazyColumn(Modifier.heightIn(max = 300.dp)) {
                        // Single and batch moves build the same rows with separate helpers. Each
                        // row's open action is remembered per model and folder.
                        if (single) items(folders.size, key = MoveStepKeyAt({ (it as ShareFile).id }, folders) as (Int) -> Any, contentType = MoveStepContentTypeAt(MoveStepNullContentType, folders)) { i ->
                            ShareFileRow(folders[i], remember(viewModel, folders[i]) { MoveStepOpenFolder(viewModel, folders[i]) })
                        } else items(folders.size, key = BatchMoveStepKeyAt({ (it as ShareFile).id }, folders) as (Int) -> Any, contentType = BatchMoveStepContentTypeAt(BatchMoveStepNullContentType, folders)) { i ->
                            ShareFileRow(folders[i], remember(viewModel, folders[i]) { BatchMoveStepOpenFolder(viewModel, folders[i]) })
                        }
                    }
                }
                "RENAME" -> OutlinedTextField(name.value, { name.value = it }, singleLine = true)
                "SHARE" -> Text("创建分享并在解析页打开？")
                else -> Text("删除后无法恢复，确定删除？")
            }
        },
        confirmButton = {
            if (step != "MENU") TextButton(onClick = {
                when (step) {
                    "MOVE" -> viewModel.move(files)
                    "RENAME" -> viewModel.rename(files.first(), name.value)
                    "SHARE" -> viewModel.share(files) { onGoToShare("quark", it) }
                    else -> viewModel.delete(files)
                }
                onClose()
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("取消") } },
    )
}
