/*
 * Chooses the screen for the selected main tab and connects that screen's callbacks back to state
 * owned by the caller. The caller builds MainScreenTabContent with the tab, the shared view
 * models, the account states and the MutableState flags, then calls the instance as a composable
 * function. Callbacks never open dialogs or change tabs themselves. They only write true into a
 * show flag or a new MainTab into currentTabState, and whichever composable reads that state
 * recomposes to react. Logout callbacks call the matching account view model directly, and the
 * Settings download callback passes work to DownloadManager on the supplied coroutine scope.
 */
package com.eldeza.app.ui

import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable

import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.screens.DownloadScreen
import com.eldeza.app.ui.screens.DriveScreen
import com.eldeza.app.ui.screens.ResolveScreen
import com.eldeza.app.ui.screens.SettingsScreen
import com.eldeza.app.ui.viewmodel.BaiduAccountViewModel
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel
import com.eldeza.app.ui.viewmodel.C139AccountViewModel
import com.eldeza.app.ui.viewmodel.C139CloudViewModel
import com.eldeza.app.ui.viewmodel.DownloadViewModel
import com.eldeza.app.ui.viewmodel.DriveQuotaViewModel
import com.eldeza.app.ui.viewmodel.Pan123AccountViewModel
import com.eldeza.app.ui.viewmodel.Pan123CloudViewModel
import com.eldeza.app.ui.viewmodel.QuarkAccountViewModel
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.ui.viewmodel.UCAccountViewModel
import com.eldeza.app.ui.viewmodel.UCCoudViewModel
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import com.eldeza.app.ui.viewmodel.XunleiCloudViewModel

import kotlinx.coroutines.launch

/**
 * Writing the tab into the shared state makes any composable that read currentTabState.value
 * recompose, so this call is what moves the app to another tab.
 */
private fun androidx.compose.runtime.MutableState<MainTab>.setTab(tab: MainTab) { value = tab }
/**
 * The callbacks below only ever set these flags to true, so whatever reads a flag must also be the
 * one that sets it back to false.
 */
private fun androidx.compose.runtime.MutableState<Boolean>.setBool(v: Boolean) { value = v }

// Content of the currently selected main tab.
internal class MainScreenTabContent(
    private val tab: MainTab,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val resolveViewModel: ResolveViewModel,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val xunleiCloudViewModel: XunleiCloudViewModel,
    private val baiduCloudViewModel: BaiduCloudViewModel,
    private val c139CloudViewModel: C139CloudViewModel,
    private val ucCloudViewModel: UCCoudViewModel,
    private val pan123CloudViewModel: Pan123CloudViewModel,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showQuarkLoginState: androidx.compose.runtime.MutableState<Boolean>,
    private val quarkAccountViewModel: QuarkAccountViewModel,
    private val currentTabState: androidx.compose.runtime.MutableState<MainTab>,
    private val showUCLoginState: androidx.compose.runtime.MutableState<Boolean>,
    private val ucAccountViewModel: UCAccountViewModel,
    private val showXunleiLoginState: androidx.compose.runtime.MutableState<Boolean>,
    private val xunleiAccountViewModel: XunleiAccountViewModel,
    private val showBaiduLoginState: androidx.compose.runtime.MutableState<Boolean>,
    private val baiduAccountViewModel: BaiduAccountViewModel,
    private val showC139LoginState: androidx.compose.runtime.MutableState<Boolean>,
    private val c139AccountViewModel: C139AccountViewModel,
    private val showPan123LoginState: androidx.compose.runtime.MutableState<Boolean>,
    private val pan123AccountViewModel: Pan123AccountViewModel,
    private val downloadViewModel: DownloadViewModel,
    private val showThemeState: androidx.compose.runtime.MutableState<Boolean>,
    private val showAboutState: androidx.compose.runtime.MutableState<Boolean>,
    private val showSupportState: androidx.compose.runtime.MutableState<Boolean>,
    private val backupManager: AuthBackupManager,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val downloadManager: DownloadManager,
    private val quarkAccountState: androidx.compose.runtime.State<QuarkAccountEntity?>,
    private val ucAccountState: androidx.compose.runtime.State<UCAccountEntity?>,
    private val xunleiAccountState: androidx.compose.runtime.State<XunleiAccountEntity?>,
    private val baiduAccountState: androidx.compose.runtime.State<BaiduAccountEntity?>,
    private val c139AccountState: androidx.compose.runtime.State<C139AccountEntity?>,
    private val pan123AccountState: androidx.compose.runtime.State<Pan123AccountEntity?>
) {

    // As an operator invoke, a built instance is called like a function, for example content(),
    // and that call must happen inside a composable context.
    @Composable
    operator fun invoke() {
        // Only the branch for the current tab runs, so only that screen is in composition.
        // Switching tabs drops the previous screen's composition state, and state kept in the view
        // models is not affected.
        when (tab) {
            MainTab.Resolve -> {
                // Besides its own view model, Resolve receives the cloud view model of each of the
                // six account kinds, so a resolved link can be handed to any of them.
                ResolveScreen(
                    scrollBehavior = scrollBehavior,
                    viewModel = resolveViewModel,
                    quarkCloudViewModel = quarkCloudViewModel,
                    xunleiCloudViewModel = xunleiCloudViewModel,
                    baiduCloudViewModel = baiduCloudViewModel,
                    c139CloudViewModel = c139CloudViewModel,
                    ucCloudViewModel = ucCloudViewModel,
                    pan123CloudViewModel = pan123CloudViewModel
                )
            }
            MainTab.Drive -> {
                // The six account states are read here during composition, so only this branch
                // recomposes when one of them changes. Each value may be null. onDownloadTab
                // changes tabs the same way as the Settings download does, through
                // currentTabState.
                DriveScreen(
                    scrollBehavior = scrollBehavior,
                    quarkAccount = quarkAccountState.value,
                    ucAccount = ucAccountState.value,
                    xunleiAccount = xunleiAccountState.value,
                    baiduAccount = baiduAccountState.value,
                    c139Account = c139AccountState.value,
                    pan123Account = pan123AccountState.value,
                    quarkViewModel = quarkCloudViewModel,
                    ucViewModel = ucCloudViewModel,
                    xunleiViewModel = xunleiCloudViewModel,
                    baiduViewModel = baiduCloudViewModel,
                    c139ViewModel = c139CloudViewModel,
                    pan123ViewModel = pan123CloudViewModel,
                    driveQuotaViewModel = driveQuotaViewModel,
                    onShowQuarkLogin = { showQuarkLoginState.setBool(true) },
                    onQuarkLogout = { quarkAccountViewModel.logout() },
                    onDownloadTab = { currentTabState.setTab(MainTab.Download) },
                    onShowUCLogin = { showUCLoginState.setBool(true) },
                    onUCLogout = { ucAccountViewModel.logout() },
                    onShowXunleiLogin = { showXunleiLoginState.setBool(true) },
                    onXunleiLogout = { xunleiAccountViewModel.logout() },
                    onShowBaiduLogin = { showBaiduLoginState.setBool(true) },
                    onBaiduLogout = { baiduAccountViewModel.logout() },
                    onShowC139Login = { showC139LoginState.setBool(true) },
                    onC139Logout = { c139AccountViewModel.logout() },
                    onShowPan123Login = { showPan123LoginState.setBool(true) },
                    onPan123Logout = { pan123AccountViewModel.logout() }
                )
            }
            MainTab.Download -> {
                // The download list needs only its view model. Downloads started from Settings
                // show up here once the tab switch below happens.
                DownloadScreen(
                    scrollBehavior = scrollBehavior,
                    viewModel = downloadViewModel
                )
            }
            MainTab.Settings -> {
                // The theme, about and support callbacks only raise their flags. onDownload is the
                // only callback here that starts asynchronous work.
                SettingsScreen(
                    scrollBehavior = scrollBehavior,
                    onShowTheme = { showThemeState.setBool(true) },
                    onShowAbout = { showAboutState.setBool(true) },
                    onShowSupport = { showSupportState.setBool(true) },
                    backupManager = backupManager,
                    onDownload = { url, name ->
                        coroutineScope.launch {
                            // This runs inside coroutineScope.launch, so the Settings callback
                            // returns at once. The job lives as long as that scope does, not as
                            // long as this composable.
                            val result = downloadManager.addDownload(url, name)
                            // A null result leaves the user on Settings. Any non-null result
                            // switches to the Download tab, so the new entry can be seen there.
                            if (result != null) {
                                // The tab is written from inside the coroutine, only after
                                // addDownload has returned.
                                currentTabState.setTab(MainTab.Download)
                            }
                        }
                    }
                )
            }
        }
    }
}
