/*
 * Displays the page for the selected main tab and animates between pages whenever currentTab
 * changes. invoke reads currentTab inside AnimatedContent, so any write to that MutableState
 * recomposes the content and starts a transition. Each page being composed is wrapped in a
 * SaveableStateProvider keyed by its tab. It is then passed to MainTabPage along with every view
 * model, dialog flag, account state and manager the class holds. The class keeps no state of its
 * own and only forwards its constructor values.
 */
package com.eldeza.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder

import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.ui.navigation.MainTab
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

import kotlinx.coroutines.CoroutineScope

/**
 * The class holds references only. The show* flags, currentTab and the account State objects are
 * the caller's own instances, so whatever MainTabPage reads or writes on them is shared with the
 * caller.
 */
private class MainTabContent(
    val currentTab: MutableState<MainTab>,
    val saveableStateHolder: SaveableStateHolder,
    val scrollBehavior: TopAppBarScrollBehavior,
    val resolveViewModel: ResolveViewModel,
    val quarkCloudViewModel: QuarkCloudViewModel,
    val xunleiCloudViewModel: XunleiCloudViewModel,
    val baiduCloudViewModel: BaiduCloudViewModel,
    val c139CloudViewModel: C139CloudViewModel,
    val ucCloudViewModel: UCCoudViewModel,
    val pan123CloudViewModel: Pan123CloudViewModel,
    val driveQuotaViewModel: DriveQuotaViewModel,
    val showQuarkLogin: MutableState<Boolean>,
    val viewModel: QuarkAccountViewModel,
    val showUCLogin: MutableState<Boolean>,
    val ucViewModel: UCAccountViewModel,
    val showXunleiLogin: MutableState<Boolean>,
    val xunleiViewModel: XunleiAccountViewModel,
    val showBaiduLogin: MutableState<Boolean>,
    val baiduViewModel: BaiduAccountViewModel,
    val showC139Login: MutableState<Boolean>,
    val c139ViewModel: C139AccountViewModel,
    val showPan123Login: MutableState<Boolean>,
    val pan123ViewModel: Pan123AccountViewModel,
    val downloadViewModel: DownloadViewModel,
    val showTheme: MutableState<Boolean>,
    val showAbout: MutableState<Boolean>,
    val showSupport: MutableState<Boolean>,
    val backupManager: AuthBackupManager,
    val scope: CoroutineScope,
    val downloadManager: DownloadManager,
    val quarkAccount: State<QuarkAccountEntity?>,
    val ucAccount: State<UCAccountEntity?>,
    val xunleiAccount: State<XunleiAccountEntity?>,
    val baiduAccount: State<BaiduAccountEntity?>,
    val c139Account: State<C139AccountEntity?>,
    val pan123Account: State<Pan123AccountEntity?>,
) {
    // As an operator invoke, an instance can be called like a function from composition, for
    // example mainTabContent().
    @Composable
    operator fun invoke() {
        // An ordinal higher than the previous tab counts as moving forward. With a width of 1080
        // px, the new page starts 270 px to the right and fades in over 220 ms, while the old page
        // slides 270 px to the left and fades out over 160 ms. Going backward mirrors both
        // offsets. Because the exit is shorter than the entry, the old page disappears before the
        // new one settles.
        AnimatedContent(
            targetState = currentTab.value,
            transitionSpec = {
                // Slide in the direction of travel between tabs
                if (targetState.ordinal > initialState.ordinal) {
                    (
                        fadeIn(animationSpec = tween(220)) +
                            slideInHorizontally(animationSpec = tween(220)) { it / 4 }) togetherWith
                        (
                            fadeOut(animationSpec = tween(160)) +
                                slideOutHorizontally(animationSpec = tween(160)) { -it / 4 })
                } else {
                    (
                        fadeIn(animationSpec = tween(220)) +
                            slideInHorizontally(animationSpec = tween(220)) { -it / 4 }) togetherWith
                        (
                            fadeOut(animationSpec = tween(160)) +
                                slideOutHorizontally(animationSpec = tween(160)) { it / 4 })
                }
            },
            label = "mainTab",
        ) {
            // During a transition, both the outgoing and incoming tabs are composed, and each one
            // gets its own tab value as `it`. Keying by that value keeps each tab's
            // rememberSaveable state separate, so that state comes back when the user returns to
            // the tab.
            saveableStateHolder.SaveableStateProvider(it) {
                // Arguments are positional, so their order must match MainTabPage's parameter list
                // exactly. Note that currentTab comes after viewModel rather than first. Passing
                // currentTab as a MutableState lets a write made from the page retarget this
                // AnimatedContent.
                MainTabPage(
                    it,
                    scrollBehavior,
                    resolveViewModel,
                    quarkCloudViewModel,
                    xunleiCloudViewModel,
                    baiduCloudViewModel,
                    c139CloudViewModel,
                    ucCloudViewModel,
                    pan123CloudViewModel,
                    driveQuotaViewModel,
                    showQuarkLogin,
                    viewModel,
                    currentTab,
                    showUCLogin,
                    ucViewModel,
                    showXunleiLogin,
                    xunleiViewModel,
                    showBaiduLogin,
                    baiduViewModel,
                    showC139Login,
                    c139ViewModel,
                    showPan123Login,
                    pan123ViewModel,
                    downloadViewModel,
                    showTheme,
                    showAbout,
                    showSupport,
                    backupManager,
                    scope,
                    downloadManager,
                    quarkAccount,
                    ucAccount,
                    xunleiAccount,
                    baiduAccount,
                    c139Account,
                    pan123Account,
                )
            }
        }
    }
}
