/*
 * Builds the app's root screen. It creates the per-platform API clients, the account repositories,
 * the database and the shared download manager, and passes them into view models before deciding
 * what to draw. Full-screen flows are checked in a fixed order, onboarding first and then each
 * login or verification screen, and the first one switched on is drawn alone through an early
 * return. Otherwise the current tab is shown inside a navigation rail in landscape or a Scaffold
 * with a bottom bar in portrait, with About, Support, Theme and Bookmark overlays on top. Two
 * startup effects read shared preferences to decide on onboarding and on offering an update, and
 * the download manager gets a storage-permission callback that suspends until the activity-result
 * launcher answers.
 */
package com.eldeza.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.download.ChunkDownloader
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.repository.BaiduAccountRepository
import com.eldeza.app.data.repository.BaiduResolveRepository
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.C139ResolveRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.Pan123ResolveRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.QuarkResolveRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.UCResolveRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import com.eldeza.app.data.repository.XunleiResolveRepository
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.login.BaiduLoginScreen
import com.eldeza.app.ui.login.C139LoginScreen
import com.eldeza.app.ui.login.Pan123LoginScreen
import com.eldeza.app.ui.login.QuarkLoginScreen
import com.eldeza.app.ui.login.UCLoginScreen
import com.eldeza.app.ui.login.XunleiLoginScreen
import com.eldeza.app.ui.login.XunleiVerifyWebViewScreen
import com.eldeza.app.ui.navigation.MainTab
import com.eldeza.app.ui.screens.AboutScreen
import com.eldeza.app.ui.screens.OnboardingScreen
import com.eldeza.app.ui.screens.SupportScreen
import com.eldeza.app.ui.screens.ThemeScreen
import com.eldeza.app.ui.screens.UpdateDialog
import com.eldeza.app.ui.viewmodel.BaiduAccountViewModel
import com.eldeza.app.ui.viewmodel.BaiduCloudViewModel
import com.eldeza.app.ui.viewmodel.BookmarkViewModel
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Held at file level rather than inside MainScreen, so it outlives any single composition and
 * activity. Null means no storage-permission request is waiting for an answer.
 */
private val storagePermissionRequest = mutableStateOf<CompletableDeferred<Boolean>?>(null)

/**
 * Recomposes whenever any flag below changes. The view models, effects and download manager are
 * all set up before the early returns, so they keep running while onboarding or a login screen
 * covers everything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen() {

    // rememberSaveable keeps the selected tab and every overlay or login flag across rotation and
    // saved-state restore. The app starts on the Resolve tab.
    val currentTab = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(MainTab.Resolve) }
    val showLoginQuark = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val showLoginUC = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val showLoginXunlei = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val showVerify = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    // Hand-off from the login screen to the verification screen. Both values are filled by
    // onVerify just before showVerify is set and read only while showVerify is true; they are
    // empty until then.
    val verifyUrl = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    val verifyDeviceId = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    val showLoginBaidu = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val showLoginC139 = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val showLoginPan123 = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    // Overlay flags. Each one makes its AnimatedVisibility block near the end show a full-size
    // screen over the tabs without leaving the main layout.
    val showAbout = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val showSupport = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val showTheme = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val showBookmarks = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    // Keys saved state by tab, so a tab's saveable state is restored when the user switches back
    // to it, even though AnimatedContent drops the old tab's composition after the slide.
    val stateHolder = androidx.compose.runtime.saveable.rememberSaveableStateHolder()
    val context = androidx.compose.ui.platform.LocalContext.current
    // Tied to this composition. Update downloads started from the dialog run in this scope and are
    // cancelled if MainScreen leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Read from LocalConfiguration, so a rotation recomposes into the other layout branch further
    // down.
    val isLandscape = androidx.compose.ui.platform.LocalConfiguration.current.orientation == 
        android.content.res.Configuration.ORIENTATION_LANDSCAPE

    // Plain remember, not saveable. It starts false in every new composition and is set from
    // preferences by the effect below, so the main UI can be drawn for a frame before onboarding
    // replaces it.
    val showOnboarding = androidx.compose.runtime.remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Runs once per composition. The flag comes out true only when the stored key is absent or
        // false, so a fresh install shows onboarding, and About's replay action can bring it back
        // by writing false.
        val prefs = context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE)
        showOnboarding.value = !prefs.getBoolean("onboarding_shown", false)
    }

    // Also plain remember, so the release check below runs again and can reopen the dialog after
    // the activity is recreated.
    val showUpdateDialog = androidx.compose.runtime.remember { mutableStateOf(false) }
    val pendingRelease = androidx.compose.runtime.remember { mutableStateOf<com.eldeza.app.data.update.UpdateChecker.Release?>(null) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // A null result ends the effect quietly and leaves the dialog hidden.
        val release = com.eldeza.app.data.update.UpdateChecker.fetchLatestRelease() ?: return@LaunchedEffect
        val current = com.eldeza.app.data.update.UpdateChecker.currentVersion(context)
        val prefs = context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE)
        // Defaults to an empty string when nothing has been ignored yet. Only one ignored tag is
        // stored, and the dialog's ignore button overwrites it.
        val ignored = prefs.getString("ignored_version", "")
        // The dialog is offered only when compareVersions ranks the release tag above the
        // installed version and the user has not ignored exactly that tag. An ignored older tag
        // therefore does not hide a newer release.
        if (com.eldeza.app.data.update.UpdateChecker.compareVersions(release.tagName, current) > 0 &&
            release.tagName != ignored) {
            pendingRelease.value = release
            showUpdateDialog.value = true
        }
    }

    // Each client is created once per composition and shared by the account repository, cloud view
    // model, quota view model and resolve repository of the same platform. Any state kept inside a
    // client is seen by all of them.
    val quarkApi = remember { QuarkApi() }
    val ucApi = remember { UCApi() }
    val xunleiApi = remember { XunleiApi() }
    val baiduApi = remember { BaiduApi() }
    val c139Api = remember { C139Api() }
    val pan123Api = remember { Pan123Api() }
    val database = remember { AppDatabase.get(context) }
    val repository = remember { SettingsRepository(context) }

    // Each account repository pairs its platform's DAO with its client; C139AccountRepository is
    // built from its DAO alone.
    val quarkRepository = remember { QuarkAccountRepository(database.quarkAccountDao(), quarkApi) }
    val ucRepository = remember { UCAccountRepository(database.ucAccountDao(), ucApi) }
    val xunleiRepository = remember { XunleiAccountRepository(database.xunleiAccountDao(), xunleiApi) }
    val baiduRepository = remember { BaiduAccountRepository(database.baiduAccountDao(), baiduApi) }
    val c139Repository = remember { C139AccountRepository(database.c139AccountDao()) }
    val pan123Repository = remember { Pan123AccountRepository(database.pan123AccountDao(), pan123Api) }
    // Receives all six account DAOs, so the backup and restore actions reached from Settings can
    // work across every platform's stored accounts.
    val authBackupManager = remember { AuthBackupManager(database.quarkAccountDao(), database.ucAccountDao(), database.xunleiAccountDao(), database.baiduAccountDao(), database.c139AccountDao(), database.pan123AccountDao()) }

    // Settings are passed as lambdas, so threads, directory, concurrency, speed limit, retries and
    // notification options are read each time the manager calls them. Changes apply without
    // rebuilding the manager. A recreated activity takes the process's manager, so one queue runs.
    val downloadManager = remember {
        // The constructor path runs only when forApp yields null. Its first settings lambda
        // receives a platform and returns that platform's thread count, so different platforms can
        // use different values.
        DownloadManager.forApp(context) ?: DownloadManager(
            context,
            database.downloadTaskDao(),
            ChunkDownloader { HttpClients.downloadClient() },
            { platform -> repository.downloadThreadsFor(platform) },
            { repository.getDownloadDirUri() },
            { repository.getMaxConcurrentDownloads() },
            { repository.getDownloadSpeedLimit() },
            { repository.getDownloadRetryCount() },
            { repository.getKeepDownloadWhenLocked() },
            { repository.getNotificationShowSpeed() }
        )
    }
    // Deferred of the storage-permission request in flight. The launcher callback completes it
    // with the user's answer and then clears it; it is kept per process, like the manager, so a
    // recreated activity's launcher answers a request made before the rotation.
    val pendingStoragePermission = storagePermissionRequest
    // Registered with the current activity on each composition. Its callback resolves whatever
    // deferred is waiting in the shared slot; a result arriving when the slot is null completes
    // nothing.
    val storagePermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingStoragePermission.value?.complete(granted)
        // Cleared only after completion, so the waiting coroutine has its answer before the slot
        // can hold the next request.
        pendingStoragePermission.value = null
    }
    // Below Android 10 writing to shared storage needs the runtime permission; ask for it and wait for the answer.
    downloadManager.setStoragePermissionProvider {
        // On Android 10 (VERSION_CODES.Q) and above, or when the permission is already granted,
        // the provider returns true at once without touching the launcher or the shared slot.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ||
            androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            // The deferred is stored before the launch, so the callback can find it even if the
            // answer comes back immediately.
            val deferred = kotlinx.coroutines.CompletableDeferred<Boolean>()
            pendingStoragePermission.value = deferred
            // The launch is switched to the main dispatcher because activity-result launchers are
            // meant to be started from the main thread. The await that follows runs back on the
            // caller's context.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                storagePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            // Suspends the caller until the callback completes the deferred. A denied permission
            // hands false back to the download manager.
            deferred.await()
        }
    }

    // viewModel() uses a factory only the first time a model of that type is created for this
    // owner. Later compositions get the stored instance, and the repositories captured by their
    // new factories are not used.
    val quarkAccountModel: QuarkAccountViewModel = viewModel(factory = QuarkAccountViewModel.Factory(quarkRepository))
    val ucAccountModel: UCAccountViewModel = viewModel(factory = UCAccountViewModel.Factory(ucRepository))
    val xunleiAccountModel: XunleiAccountViewModel = viewModel(factory = XunleiAccountViewModel.Factory(xunleiRepository))
    val baiduAccountModel: BaiduAccountViewModel = viewModel(factory = BaiduAccountViewModel.Factory(baiduRepository))
    val c139AccountModel: C139AccountViewModel = viewModel(factory = C139AccountViewModel.Factory(c139Repository))
    val pan123AccountModel: Pan123AccountViewModel = viewModel(factory = Pan123AccountViewModel.Factory(pan123Repository))
    // Cloud models get the credential as a lambda, so each call reads the latest cookie or token
    // after a login, logout or refresh instead of a value captured at creation.
    val quarkCloudViewModel: QuarkCloudViewModel = viewModel(factory = QuarkCloudViewModel.Factory(quarkApi, { quarkRepository.getFreshCookie() }, downloadManager))
    val ucCloudViewModel: UCCoudViewModel = viewModel(factory = UCCoudViewModel.Factory(ucApi, { ucRepository.getFreshCookie() }, downloadManager))
    // Set on the shared client on each composition. Given a device id, it refreshes with the
    // stored refresh token, saves the returned pair through updateTokens (first, then second) and
    // returns it. It returns null when no account is stored, the refresh token is blank or the
    // refresh itself yields null, and stored tokens stay unchanged in those cases.
    xunleiApi.setRefreshTokenProvider { deviceId ->
        val account = xunleiRepository.getAccount()
        if (account != null && account.refreshToken.isNotBlank()) {
            val tokens = xunleiApi.refreshToken(account.refreshToken, deviceId)
            if (tokens != null) {
                xunleiRepository.updateTokens(tokens.first, tokens.second)
            }
            tokens
        } else null
    }
    // Access token, device id and captcha token are read separately from the current account on
    // each call, and each is null when no account is stored.
    val xunleiCloudViewModel: XunleiCloudViewModel = viewModel(factory = XunleiCloudViewModel.Factory(xunleiApi, { xunleiRepository.getAccount()?.accessToken }, { xunleiRepository.getAccount()?.deviceId }, { xunleiRepository.getAccount()?.captchaToken }, downloadManager))
    val baiduCloudViewModel: BaiduCloudViewModel = viewModel(factory = BaiduCloudViewModel.Factory(baiduApi, { baiduRepository.getAccount()?.cookie }, downloadManager))
    val c139CloudViewModel: C139CloudViewModel = viewModel(factory = C139CloudViewModel.Factory(c139Api, { c139Repository.getAccount()?.cookie }, downloadManager))
    val pan123CloudViewModel: Pan123CloudViewModel = viewModel(factory = Pan123CloudViewModel.Factory(pan123Api, { pan123Repository.getAccount()?.accessToken }, downloadManager))
    // One quota model receives every platform's client with its credential readers, so it can
    // query each platform; every reader yields null while that platform has no stored account.
    val driveQuotaViewModel: DriveQuotaViewModel = viewModel(factory = DriveQuotaViewModel.Factory(quarkApi, { quarkRepository.getAccount()?.cookie }, ucApi, { ucRepository.getAccount()?.cookie }, xunleiApi, { xunleiRepository.getAccount()?.accessToken }, { xunleiRepository.getAccount()?.deviceId }, { xunleiRepository.getAccount()?.captchaToken }, baiduApi, { baiduRepository.getAccount()?.cookie }, c139Api, { c139Repository.getAccount()?.cookie }, pan123Api, { pan123Repository.getAccount()?.accessToken }))
    // Same refresh steps as the provider set on the client above, except that the device id comes
    // from the stored account instead of being passed in by the caller.
    val resolveRepositoryXunlei = remember {
        XunleiResolveRepository(
            xunleiApi,
            { xunleiRepository.getAccount()?.accessToken },
            { xunleiRepository.getAccount()?.deviceId },
            { xunleiRepository.getAccount()?.captchaToken },
            {
                val account = xunleiRepository.getAccount()
                if (account != null && account.refreshToken.isNotBlank()) {
                    val tokens = xunleiApi.refreshToken(account.refreshToken, account.deviceId)
                    if (tokens != null) {
                        xunleiRepository.updateTokens(tokens.first, tokens.second)
                    }
                    tokens
                } else null
            }
        )
    }
    val baiduResolveRepository = remember { BaiduResolveRepository(baiduApi) }
    val c139ResolveRepository = remember { C139ResolveRepository(c139Api) }
    // Unlike the other resolve repositories built here, this one also reads the current access
    // token through a lambda.
    val pan123ResolveRepository = remember { Pan123ResolveRepository(pan123Api, { pan123Repository.getAccount()?.accessToken }) }

    // Gets, for each platform, its account repository and resolve repository, plus the download
    // manager and the bookmark DAO. QuarkResolveRepository and UCResolveRepository are built
    // inline and are kept only if this call creates the model.
    val resolveViewModel: ResolveViewModel = viewModel(factory = ResolveViewModel.Factory(quarkRepository, QuarkResolveRepository(quarkApi), ucRepository, UCResolveRepository(ucApi), xunleiRepository, resolveRepositoryXunlei, baiduRepository, baiduResolveRepository, c139Repository, c139ResolveRepository, pan123Repository, pan123ResolveRepository, downloadManager, database.bookmarkDao()))
    // Works on the same manager instance the resolve and cloud models use, so tasks queued from
    // other tabs go into the same manager that this tab reads from.
    val downloadViewModel: DownloadViewModel = viewModel(factory = DownloadViewModel.Factory(downloadManager))
    val bookmarkViewModel: BookmarkViewModel = viewModel(factory = BookmarkViewModel.Factory(database.bookmarkDao()))

    // Collected once here and passed down to the tabs, so every tab sees the same account snapshot
    // and recomposes when a login or logout changes it.
    val quarkAccountState by quarkAccountModel.quarkAccount.collectAsState()
    val ucAccountState by ucAccountModel.ucAccount.collectAsState()
    val xunleiAccountState by xunleiAccountModel.xunleiAccount.collectAsState()
    val baiduAccountState by baiduAccountModel.baiduAccount.collectAsState()
    val c139AccountState by c139AccountModel.c139Account.collectAsState()
    val pan123AccountState by pan123AccountModel.pan123Account.collectAsState()

    // Not saveable: both reset to false when the activity is recreated.
    val showBatteryGuide = remember { mutableStateOf(false) }
    val batteryGuideShown = remember { mutableStateOf(false) }

    val downloadStarted = resolveViewModel.downloadStarted
    // Keyed on the flag as read during composition. When it turns true, the effect restarts,
    // switches to the Download tab and consumes the flag; if consuming clears it, the next restart
    // finds it false and does nothing.
    LaunchedEffect(downloadStarted) {
        if (resolveViewModel.downloadStarted) {
            currentTab.value = MainTab.Download
            resolveViewModel.consumeDownloadStarted()
        }
    }

    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Collects the task list for as long as MainScreen stays composed. It sits before the
        // early returns, so it keeps running while onboarding or a login screen is shown. The
        // collector gets the preferences and both battery-guide flags.
        downloadViewModel.tasks.collect(MainScreenBatteryGuideCollector(context, repository, batteryGuideShown, showBatteryGuide))
    }

    // Checked first, so onboarding hides every login screen and the main UI. Finishing it stores
    // the flag as true, so the startup effect finds it set on the next launch.
    if (showOnboarding.value) {
        OnboardingScreen(
            onFinish = {
                val prefs = context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("onboarding_shown", true).apply()
                showOnboarding.value = false
            }
        )
        // Returning early drops everything composed after this point, including the top-bar scroll
        // state and the dialogs. Flags such as showUpdateDialog keep their values, so the dialog
        // reappears once this screen closes.
        return
    }

    // Login screens are tried in this fixed order. If several flags are true, only the first is
    // drawn, and closing it reveals the next one.
    if (showLoginQuark.value) {

        QuarkLoginScreen(
            viewModel = quarkAccountModel,
            onBack = { showLoginQuark.value = false },
            onDone = { showLoginQuark.value = false }
        )
        return
    }

    if (showLoginUC.value) {

        UCLoginScreen(
            viewModel = ucAccountModel,
            onBack = { showLoginUC.value = false },
            onDone = { showLoginUC.value = false }
        )
        return
    }

    // onVerify stores the URL and device id, turns this login flag off and turns showVerify on,
    // all in one event. The next composition then goes straight to the verification screen.
    if (showLoginXunlei.value) {
        XunleiLoginScreen(
            viewModel = xunleiAccountModel,
            onBack = { showLoginXunlei.value = false },
            onDone = { showLoginXunlei.value = false },
            onVerify = { url, deviceId ->
                verifyUrl.value = url
                verifyDeviceId.value = deviceId
                showLoginXunlei.value = false
                showVerify.value = true
            }
        )
        return
    }

    // Placed after the XunleiLoginScreen check, so verification is drawn only while that login
    // flag is off, which is how onVerify leaves it.
    if (showVerify.value) {
        XunleiVerifyWebViewScreen(
            verifyUrl = verifyUrl.value,
            deviceId = verifyDeviceId.value,
            onDone = { success, captchaToken ->
                if (success) {
                    // The captcha token reaches the account model before onVerifyDone asks it to
                    // retry the login, so the retry can use the new token.
                    xunleiAccountModel.onCaptchaVerified(captchaToken)
                }
                onVerifyDone(xunleiAccountModel, showVerify, showLoginXunlei, success, captchaToken)
            },
            onBack = {
                showVerify.value = false
                showLoginXunlei.value = true
            }
        )
        return
    }

    if (showLoginBaidu.value) {
        BaiduLoginScreen(
            viewModel = baiduAccountModel,
            onBack = { showLoginBaidu.value = false },
            onDone = { showLoginBaidu.value = false }
        )
        return
    }

    if (showLoginC139.value) {
        C139LoginScreen(
            viewModel = c139AccountModel,
            onBack = { showLoginC139.value = false },
            onDone = { showLoginC139.value = false }
        )
        return
    }

    if (showLoginPan123.value) {
        Pan123LoginScreen(
            viewModel = pan123AccountModel,
            onBack = { showLoginPan123.value = false },
            onDone = { showLoginPan123.value = false }
        )
        return
    }

    // Created after the early returns, so the top bar's collapsed or expanded state is rebuilt
    // each time a full-screen flow closes.
    val topAppBarState = androidx.compose.material3.rememberTopAppBarState()
    val scrollBehavior = androidx.compose.material3.TopAppBarDefaults.exitUntilCollapsedScrollBehavior(topAppBarState)
    // Shared by both layouts; each places its own SnackbarHost for this state.
    val snackbarHostState = com.eldeza.app.ui.rememberGlobalSnackbarHostState()

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Kept as lambdas, so the same top bar and tab content can be placed in either the
        // landscape row or the portrait Scaffold.
        val topBarContent: @Composable () -> Unit = {
            MainScreenTopBarContent(scrollBehavior, currentTab, showBookmarks)
        }
        val tabContent: @Composable () -> Unit = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                // weight(1f) lets the animated content take all the height left in the column.
                AnimatedContent(
                    targetState = currentTab.value,
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        val fromIdx = initialState.ordinal
                        val toIdx = targetState.ordinal
                        if (toIdx > fromIdx) {
                            // Moving to a tab with a higher ordinal: the new tab enters from one
                            // full width to the right while the old one exits one full width to
                            // the left, both over 300 ms. For a 1080 px wide area, the new content
                            // starts at x = 1080 and the old content ends at x = -1080.
                            slideInHorizontally(animationSpec = tween(300), initialOffsetX = { it }) togetherWith
                                    slideOutHorizontally(animationSpec = tween(300), targetOffsetX = { -it })
                        } else {
                            // Moving to a lower ordinal mirrors the direction, so the slide
                            // follows the tab's position in the bar.
                            slideInHorizontally(animationSpec = tween(300), initialOffsetX = { -it }) togetherWith
                                    slideOutHorizontally(animationSpec = tween(300), targetOffsetX = { it })
                        }
                    }
                ) { tab ->
                    stateHolder.SaveableStateProvider(tab) {
                        // Branches on the animated tab argument rather than currentTab.value, so
                        // the outgoing tab keeps drawing its own content during the slide.
                        when (tab) {
                            MainTab.Resolve -> {
                                // Only this tab receives scrollBehavior. Each login shortcut
                                // switches to Settings first and then raises a login flag. The
                                // early return shows the login screen at once, and closing it
                                // leaves the user on the Settings tab.
                                com.eldeza.app.ui.screens.ResolveScreen(
                                    scrollBehavior = scrollBehavior,
                                    viewModel = resolveViewModel,
                                    quarkAccountState = quarkAccountState,
                                    ucAccountState = ucAccountState,
                                    xunleiAccountState = xunleiAccountState,
                                    baiduAccountState = baiduAccountState,
                                    c139AccountState = c139AccountState,
                                    pan123AccountState = pan123AccountState,
                                    onGoToAbout = { currentTab.value = MainTab.Settings; showAbout.value = true },
                                    onGoToQuark = { currentTab.value = MainTab.Settings; showLoginQuark.value = true },
                                    onGoToUC = { currentTab.value = MainTab.Settings; showLoginUC.value = true },
                                    onGoToDownload = { currentTab.value = MainTab.Download },
                                    onGoToSettings = { currentTab.value = MainTab.Settings },
                                    onGoToXunlei = { currentTab.value = MainTab.Settings; showLoginXunlei.value = true },
                                    onGoToBaidu = { currentTab.value = MainTab.Settings; showLoginBaidu.value = true },
                                    onGoToC139 = { currentTab.value = MainTab.Settings; showLoginC139.value = true },
                                    onGoToPan123 = { currentTab.value = MainTab.Settings; showLoginPan123.value = true }
                                )
                            }
                            MainTab.Cloud -> {
                                com.eldeza.app.ui.screens.CloudScreen(
                                    quarkAccountState = quarkAccountState,
                                    ucAccountState = ucAccountState,
                                    xunleiAccountState = xunleiAccountState,
                                    baiduAccountState = baiduAccountState,
                                    c139AccountState = c139AccountState,
                                    pan123AccountState = pan123AccountState,
                                    onGoToQuark = { currentTab.value = MainTab.Settings; showLoginQuark.value = true },
                                    onGoToUC = { currentTab.value = MainTab.Settings; showLoginUC.value = true },
                                    onGoToXunlei = { currentTab.value = MainTab.Settings; showLoginXunlei.value = true },
                                    onGoToBaidu = { currentTab.value = MainTab.Settings; showLoginBaidu.value = true },
                                    onGoToC139 = { currentTab.value = MainTab.Settings; showLoginC139.value = true },
                                    onGoToPan123 = { currentTab.value = MainTab.Settings; showLoginPan123.value = true },
                                    quarkCloudViewModel = quarkCloudViewModel,
                                    ucCloudViewModel = ucCloudViewModel,
                                    xunleiCloudViewModel = xunleiCloudViewModel,
                                    baiduCloudViewModel = baiduCloudViewModel,
                                    c139CloudViewModel = c139CloudViewModel,
                                    pan123CloudViewModel = pan123CloudViewModel,
                                    driveQuotaViewModel = driveQuotaViewModel,
                                    downloadViewModel = downloadViewModel,
                                    onGoToResolve = { link ->
                                        currentTab.value = MainTab.Resolve
                                        resolveViewModel.parse(link)
                                    },
                                    onGoToShare = { platform, shareId ->
                                        currentTab.value = MainTab.Resolve
                                        resolveViewModel.applyUrl("share://$platform/$shareId")
                                        resolveViewModel.parse("share://$platform/$shareId")
                                    }
                                )
                            }
                            MainTab.Download -> {
                                com.eldeza.app.ui.screens.DownloadScreen(
                                    downloadViewModel = downloadViewModel,
                                    onGoToSettings = { currentTab.value = MainTab.Settings }
                                )
                            }
                            MainTab.Settings -> {
                                // Settings raises login flags without changing the tab, since it
                                // is already the current one. onAppearanceChanged is passed an
                                // empty callback.
                                com.eldeza.app.ui.screens.SettingsScreen(
                                    quarkAccountState = quarkAccountState,
                                    ucAccountState = ucAccountState,
                                    xunleiAccountState = xunleiAccountState,
                                    baiduAccountState = baiduAccountState,
                                    c139AccountState = c139AccountState,
                                    pan123AccountState = pan123AccountState,
                                    onOpenQuarkLogin = { showLoginQuark.value = true },
                                    onOpenUCLogin = { showLoginUC.value = true },
                                    onOpenXunleiLogin = { showLoginXunlei.value = true },
                                    onOpenBaiduLogin = { showLoginBaidu.value = true },
                                    onOpenC139Login = { showLoginC139.value = true },
                                    onOpenPan123Login = { showLoginPan123.value = true },
                                    onOpenAbout = { showAbout.value = true },
                                    authBackupManager = authBackupManager,
                                    onAppearanceChanged = { },
                                    onOpenTheme = { showTheme.value = true },
                                    onOpenSupport = { showSupport.value = true }
                                )
                            }
                        }
                    }
                }
            }
        }
        // Landscape puts a navigation rail beside a column holding the top bar and tab content,
        // with the snackbar host aligned to the bottom of the enclosing box. Portrait uses a
        // Scaffold with top and bottom bars.
        if (isLandscape) {
            Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    MainNavigationRail(currentTab = currentTab.value, onTabSelected = { newTab ->
                        currentTab.value = newTab
                    })
                    Column(modifier = Modifier.weight(1f).fillMaxSize()) {
                        topBarContent()
                        // weight(1f) gives the tab content all the height under the top bar.
                        Box(
                            modifier = Modifier.weight(1f).fillMaxWidth()
                        ) {
                            tabContent()
                        }
                    }
                }
                SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
            }
        } else {
            // The innerPadding supplied by the Scaffold keeps tab content clear of the top and
            // bottom bars.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = { topBarContent() },
                bottomBar = {
                    MainBottomBar(currentTab = currentTab.value, onTabSelected = { newTab ->
                        currentTab.value = newTab
                    })
                },
                snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
            ) { innerPadding: PaddingValues ->
                Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                    tabContent()
                }
            }
        }
        // Overlays are drawn after the layout in the same Box, so they cover the tabs. If several
        // are visible, later ones draw on top, with Bookmarks last. Each one fades and scales in
        // from 96% over 220 ms and out over 160 ms.
        AnimatedVisibility(
            visible = showAbout.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(animationSpec = tween(220)) + scaleIn(animationSpec = tween(220), initialScale = 0.96f),
            exit = fadeOut(animationSpec = tween(160)) + scaleOut(animationSpec = tween(160), targetScale = 0.96f)
        ) {
            // The second callback replays onboarding. It clears the stored flag, closes About and
            // sets showOnboarding, so the early return shows onboarding on the next composition.
            AboutScreen(
                { showAbout.value = false },
                {
                    context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_shown", false).apply()
                    showAbout.value = false
                    showOnboarding.value = true
                }
            )
        }
        AnimatedVisibility(
            visible = showSupport.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(animationSpec = tween(220)) + scaleIn(animationSpec = tween(220), initialScale = 0.96f),
            exit = fadeOut(animationSpec = tween(160)) + scaleOut(animationSpec = tween(160), targetScale = 0.96f)
        ) {
            // Closing only clears the flag; the exit animation runs before the screen leaves
            // composition.
            SupportScreen({ showSupport.value = false })
        }
        AnimatedVisibility(
            visible = showTheme.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(animationSpec = tween(220)) + scaleIn(animationSpec = tween(220), initialScale = 0.96f),
            exit = fadeOut(animationSpec = tween(160)) + scaleOut(animationSpec = tween(160), targetScale = 0.96f)
        ) {
            ThemeScreen({ showTheme.value = false })
        }
        AnimatedVisibility(
            visible = showBookmarks.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(animationSpec = tween(220)) + scaleIn(animationSpec = tween(220), initialScale = 0.96f),
            exit = fadeOut(animationSpec = tween(160)) + scaleOut(animationSpec = tween(160), targetScale = 0.96f)
        ) {
            // Opening a bookmark closes the overlay, switches to the Resolve tab and parses the
            // saved URL there.
            com.eldeza.app.ui.screens.BookmarkScreen(
                viewModel = bookmarkViewModel,
                onBack = { showBookmarks.value = false },
                onOpen = { url ->
                    showBookmarks.value = false
                    currentTab.value = MainTab.Resolve
                    resolveViewModel.parse(url)
                }
            )
        }
    }

    // Drawn outside the Box but still after the early returns, so it is not shown while a
    // full-screen flow is open. The collector started above is what can set showBatteryGuide.
    if (showBatteryGuide.value) {
        AlertDialog(
            onDismissRequest = { showBatteryGuide.value = false },
            title = { Text("保持下载不中断") },
            text = { Text("为确保后台下载稳定运行，建议将「云X」设置为电池无限制。") },
            confirmButton = {
                TextButton(onClick = {
                    showBatteryGuide.value = false
                    runCatching {
                        // Opens the system prompt for exempting this package from battery
                        // optimization. runCatching swallows the exception thrown when no activity
                        // handles the intent, and the dialog is already closed either way.
                        context.startActivity(
                            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                        )
                    }
                }) { Text("开启白名单") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showBatteryGuide.value = false
                }) { Text("稍后再说") }
            }
        )
    }

    // Both a stored release and the flag are needed. Dismissing clears only the flag, so the
    // release stays, but the dialog does not return until a later check sets the flag again.
    pendingRelease.value?.let { release ->
        if (showUpdateDialog.value) {
            // Update starts the APK download from the release assets and Retry takes the mirror
            // path. Ignore stores this tag so the startup check skips it later.
            UpdateDialog(
                currentVersion = UpdateChecker.currentVersion(context),
                release = release,
                onUpdate = { downloadFromRelease(release, scope, showUpdateDialog, downloadManager, currentTab) },
                onDismiss = { showUpdateDialog.value = false },
                onIgnore = {
                    context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE).edit().putString("ignored_version", release.tagName).apply()
                    showUpdateDialog.value = false
                },
                onRetry = { downloadFromMirror(release, scope, showUpdateDialog, downloadManager, currentTab) }
            )
        }
    }
}

/**
 * Draws one item per MainTab value in declaration order under a divider, and marks the item equal
 * to currentTab as selected. Clicks only report the tab; the caller updates the state.
 */
@Composable
private fun MainBottomBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit
) {
    androidx.compose.foundation.layout.Column {
        androidx.compose.material3.HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        androidx.compose.material3.NavigationBar {
            // Each click lambda is remembered, keyed on the callback and the tab, so a new
            // onTabSelected from the caller yields a fresh lambda.
            MainTab.values().forEach { tab ->
                NavigationBarItem(
                    icon = { androidx.compose.material3.Icon(imageVector = tab.icon, contentDescription = stringResource(tab.labelRes)) },
                    label = { androidx.compose.material3.Text(stringResource(tab.labelRes)) },
                    selected = currentTab == tab,
                    onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
                )
            }
        }
    }
}

/**
 * Landscape counterpart of the bottom bar: it has the same items and selection rule and uses
 * smaller label text.
 */
@Composable
private fun MainNavigationRail(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit
) {
    androidx.compose.material3.NavigationRail {
        MainTab.values().forEach { tab ->
            androidx.compose.material3.NavigationRailItem(
                icon = { androidx.compose.material3.Icon(imageVector = tab.icon, contentDescription = stringResource(tab.labelRes)) },
                label = { androidx.compose.material3.Text(stringResource(tab.labelRes), style = androidx.compose.material3.MaterialTheme.typography.labelSmall) },
                selected = currentTab == tab,
                onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } },
                // Labels are only shown for the selected tab
                alwaysShowLabel = currentTab == tab
            )
        }
    }
}

// State readers and writers used by MainScreen.

fun readTab(state: MutableState<MainTab>) = state.value

fun writeTab(state: MutableState<MainTab>, value: MainTab) { state.value = value }

private fun readShowLoginQuark(state: MutableState<Boolean>) = state.value

fun writeShowLoginQuark(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowLoginUC(state: MutableState<Boolean>) = state.value

fun writeShowLoginUC(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowLoginXunlei(state: MutableState<Boolean>) = state.value

fun writeShowLoginXunlei(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowVerify(state: MutableState<Boolean>) = state.value

/**
 * onVerifyDone uses this to close the verification screen before it reopens the login screen.
 */
private fun writeShowVerify(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readVerifyUrl(state: MutableState<String>) = state.value

private fun writeVerifyUrl(state: MutableState<String>, value: String) { state.value = value }

private fun readVerifyDeviceId(state: MutableState<String>) = state.value

private fun writeVerifyDeviceId(state: MutableState<String>, value: String) { state.value = value }

private fun readShowLoginBaidu(state: MutableState<Boolean>) = state.value

fun writeShowLoginBaidu(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowLoginC139(state: MutableState<Boolean>) = state.value

fun writeShowLoginC139(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowLoginPan123(state: MutableState<Boolean>) = state.value

fun writeShowLoginPan123(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowAbout(state: MutableState<Boolean>) = state.value

fun writeShowAbout(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowSupport(state: MutableState<Boolean>) = state.value

fun writeShowSupport(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowTheme(state: MutableState<Boolean>) = state.value

fun writeShowTheme(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowBookmarks(state: MutableState<Boolean>) = state.value

fun writeShowBookmarks(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowOnboarding(state: MutableState<Boolean>) = state.value

private fun writeShowOnboarding(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readShowUpdateDialog(state: MutableState<Boolean>) = state.value

private fun writeShowUpdateDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingRelease(state: MutableState<UpdateChecker.Release?>) = state.value

private fun writePendingRelease(state: MutableState<UpdateChecker.Release?>, value: UpdateChecker.Release?) { state.value = value }

private fun readPendingStoragePermission(state: MutableState<CompletableDeferred<Boolean>>) = state.value

private fun writePendingStoragePermission(state: MutableState<CompletableDeferred<Boolean>>, value: CompletableDeferred<Boolean>) { state.value = value }

private fun readShowBatteryGuide(state: MutableState<Boolean>) = state.value

fun writeShowBatteryGuide(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readBatteryGuideShown(state: MutableState<Boolean>) = state.value

fun writeBatteryGuideShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Always returns to the login screen, whatever the result, by closing verification and reopening
 * login. On success it also posts a progress snackbar and asks the model to retry the login;
 * otherwise it posts a hint to try again. MainScreen calls onCaptchaVerified before this, so the
 * token has already been passed on when the retry starts.
 */
private fun onVerifyDone(
    xunleiViewModel: XunleiAccountViewModel,
    showVerify: MutableState<Boolean>,
    showLoginXunlei: MutableState<Boolean>,
    verified: Boolean,
    captchaToken: String,
) {
    writeShowVerify(showVerify, false)
    writeShowLoginXunlei(showLoginXunlei, true)
    if (verified) {
        SnackbarController.show("验证完成，正在自动登录…")
        xunleiViewModel.retryLoginAfterVerify()
    } else {
        SnackbarController.show("验证未完成，请重试")
    }
}

/**
 * Closes the update dialog first, then takes the first asset whose name ends in .apk, ignoring
 * case. App.APK matches, but a file named app.apk.sha256 does not.
 */
private fun downloadFromRelease(
    r: UpdateChecker.Release,
    scope: CoroutineScope,
    showUpdateDialog: MutableState<Boolean>,
    downloadManager: DownloadManager,
    currentTab: MutableState<MainTab>,
) {
    writeShowUpdateDialog(showUpdateDialog, false)
    val apkAsset = r.assets.firstOrNull { it.name.endsWith(".apk", true) }
    apkAsset?.let { asset ->
        scope.launch {
            MainScreenDownloadApk(downloadManager, asset, currentTab)
        }
        SnackbarController.show("已加入下载，完成后点击「打开」即可安装")
    } ?: SnackbarController.show("未找到 APK 下载链接")
}

/**
 * Same steps as downloadFromRelease and reached from the dialog's retry action, but it hands the
 * asset to the mirrored download path and posts its own message.
 */
private fun downloadFromMirror(
    r: UpdateChecker.Release,
    scope: CoroutineScope,
    showUpdateDialog: MutableState<Boolean>,
    downloadManager: DownloadManager,
    currentTab: MutableState<MainTab>,
) {
    writeShowUpdateDialog(showUpdateDialog, false)
    val apkAsset = r.assets.firstOrNull { it.name.endsWith(".apk", true) }
    apkAsset?.let { asset ->
        scope.launch {
            MainScreenDownloadMirroredApk(downloadManager, asset, currentTab)
        }
        SnackbarController.show("已通过镜像站加入下载，完成后点击「打开」即可安装")
    } ?: SnackbarController.show("未找到 APK 下载链接")
}

/**
 * Returns the collected account held by the state, or null when it holds none.
 */
fun readQuarkAccount(state: State<QuarkAccountEntity?>) = state.value

fun readUcAccount(state: State<UCAccountEntity?>) = state.value

fun readXunleiAccount(state: State<XunleiAccountEntity?>) = state.value

fun readBaiduAccount(state: State<BaiduAccountEntity?>) = state.value

fun readC139Account(state: State<C139AccountEntity?>) = state.value

fun readPan123Account(state: State<Pan123AccountEntity?>) = state.value
