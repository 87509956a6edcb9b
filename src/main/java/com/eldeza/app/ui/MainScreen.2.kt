package com.eldeza.app.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers used by MainScreen.

fun readTab(state: MutableState<MainTab>) = state.value

fun writeTab(state: MutableState<MainTab>, value: MainTab) { state.value = value }

private fun readFlag6(state: MutableState<Boolean>) = state.value

fun writeFlag7(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag10(state: MutableState<Boolean>) = state.value

fun writeFlag11(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag14(state: MutableState<Boolean>) = state.value

fun writeFlag15(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag18(state: MutableState<Boolean>) = state.value

private fun writeFlag19(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText22(state: MutableState<String>) = state.value

private fun writeText23(state: MutableState<String>, value: String) { state.value = value }

private fun readText26(state: MutableState<String>) = state.value

private fun writeText27(state: MutableState<String>, value: String) { state.value = value }

private fun readFlag30(state: MutableState<Boolean>) = state.value

fun writeFlag31(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag34(state: MutableState<Boolean>) = state.value

fun writeFlag35(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag38(state: MutableState<Boolean>) = state.value

fun writeFlag39(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag42(state: MutableState<Boolean>) = state.value

fun writeFlag43(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag46(state: MutableState<Boolean>) = state.value

fun writeFlag47(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag50(state: MutableState<Boolean>) = state.value

fun writeFlag51(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag54(state: MutableState<Boolean>) = state.value

fun writeFlag55(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag57(state: MutableState<Boolean>) = state.value

private fun writeFlag58(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag61(state: MutableState<Boolean>) = state.value

private fun writeFlag62(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readRelease64(state: MutableState<UpdateChecker.Release?>) = state.value

private fun writeRelease65(state: MutableState<UpdateChecker.Release?>, value: UpdateChecker.Release?) { state.value = value }

private fun readDeferred92(state: MutableState<CompletableDeferred<Boolean>>) = state.value

private fun writeDeferred93(state: MutableState<CompletableDeferred<Boolean>>, value: CompletableDeferred<Boolean>) { state.value = value }

private fun readFlag125(state: MutableState<Boolean>) = state.value

fun writeFlag126(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readFlag128(state: MutableState<Boolean>) = state.value

fun writeFlag129(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onVerifyDone(
    xunleiViewModel: XunleiAccountViewModel,
    showVerifyDialog: MutableState<Boolean>,
    snackbarContent: MutableState<Boolean>,
    verified: Boolean,
    msg: String,
) {
    writeFlag19(showVerifyDialog, false)
    writeFlag15(snackbarContent, true)
    if (verified) {
        SnackbarController.show("验证完成，正在自动登录…")
        xunleiViewModel.retryLoginAfterVerify()
    } else {
        SnackbarController.show("验证未完成，请重试")
    }
}

private fun downloadFromRelease(
    r: UpdateChecker.Release,
    scope: CoroutineScope,
    showUpdateDialog: MutableState<Boolean>,
    downloadManager: DownloadManager,
    updateRelease: MutableState<UpdateChecker.Release?>,
) {
    writeFlag62(showUpdateDialog, false)
    val apkAsset = r.assets.firstOrNull { it.name.endsWith(".apk", true) }
    apkAsset?.let { asset ->
        scope.launch {
            downloadManager.downloadFile(asset, "updates") { _, _ -> null }
        }
        SnackbarController.show("已加入下载，完成后点击「打开」即可安装")
    } ?: SnackbarController.show("未找到 APK 下载链接")
}

private fun downloadFromMirror(
    r: UpdateChecker.Release,
    scope: CoroutineScope,
    showUpdateDialog: MutableState<Boolean>,
    downloadManager: DownloadManager,
    updateRelease: MutableState<UpdateChecker.Release?>,
) {
    writeFlag62(showUpdateDialog, false)
    val apkAsset = r.assets.firstOrNull { it.name.endsWith(".apk", true) }
    apkAsset?.let { asset ->
        scope.launch {
            val mirrorAsset = YunxBridge.updateMirrorResolver?.invoke(asset) ?: asset
            downloadManager.downloadFile(mirrorAsset, "updates") { _, _ -> null }
        }
        SnackbarController.show("已通过镜像站加入下载，完成后点击「打开」即可安装")
    } ?: SnackbarController.show("未找到 APK 下载链接")
}

@Composable
private fun MainBottomBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
) {
    NavigationBar {
        MainTab.values().forEach { tab ->
            NavigationBarItem(
                selected = currentTab == tab,
                onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } },
                icon = { MainBottomBarIcon(currentTab, tab) },
                label = { MainBottomBarLabel(tab) },
            )
        }
    }
}

@Composable
private fun MainNavigationRail(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
) {
    NavigationRail {
        MainTab.values().forEach { tab ->
            NavigationRailItem(
                selected = currentTab == tab,
                onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } },
                icon = { MainNavigationRailIcon(currentTab, tab) },
                label = { MainNavigationRailLabel(tab) },
                // Labels are only shown for the selected tab
                alwaysShowLabel = currentTab == tab,
            )
        }
    }
}

fun readQuarkAccount(state: State<QuarkAccountEntity?>) = state.value

fun readUcAccount(state: State<UCAccountEntity?>) = state.value

fun readXunleiAccount(state: State<XunleiAccountEntity?>) = state.value

fun readBaiduAccount(state: State<BaiduAccountEntity?>) = state.value

fun readC139Account(state: State<C139AccountEntity?>) = state.value

fun readPan123Account(state: State<Pan123AccountEntity?>) = state.value
