/*
 * Drives screens and view models under Robolectric with MainActivity. Sign-in through the Quark
 * login screen, the Xunlei captcha retry, browsing the Quark drive from the tab and renaming,
 * moving and deleting files are each checked against the TestCloud rule's files. waitForText polls
 * the semantics tree for a substring for up to 10 seconds; idleUntil waits on view model state.
 */
package com.eldeza.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.download.ChunkDownloader
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import com.eldeza.app.ui.MainActivity
import com.eldeza.app.ui.login.QuarkLoginScreen
import com.eldeza.app.ui.viewmodel.QuarkAccountViewModel
import com.eldeza.app.ui.viewmodel.QuarkCloudUiState
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel
import com.eldeza.app.ui.viewmodel.XunleiAccountViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudUiTest {
    /**
     * Order 0 makes the cloud rule apply before the compose rule launches the activity.
     */
    @get:Rule(order = 0) val cloud = TestCloud()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInAndOutThroughTheLoginScreen() {
        val vm = QuarkAccountViewModel(QuarkAccountRepository(database.quarkAccountDao(), QuarkApi()))
        // Replaces the activity's content with the login screen alone, so no onboarding comes
        // first.
        compose.activity.setContent { QuarkLoginScreen(vm, onBack = {}, onDone = {}) }
        compose.onNodeWithText("Cookie").performTextInput("qk=1")
        compose.onNodeWithText("登录").performClick()
        waitForText("已登录：alice")
        compose.onNodeWithText("退出登录").performClick()
        waitForText("Cookie")
        // Signing out must also remove the stored account from the database.
        assertEquals(null, runBlocking { database.quarkAccountDao().getAccount() })
    }

    @Test
    fun xunleiSignInPassesTheCaptchaThenRetries() {
        val vm = XunleiAccountViewModel(XunleiAccountRepository(database.xunleiAccountDao(), XunleiApi()))
        vm.login("frank", "pwxl")
        // A non-null verifyUrl means the first login asked for a captcha.
        idleUntil { vm.verifyUrl != null }
        // The verify page's pass link redirects with the token, read here without following the
        // redirect.
        val redirect = HttpClients.api.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(vm.verifyUrl!!.replace("/verify?", "/verify/pass?")).build()).execute().use { it.header("Location")!! }
        vm.onCaptchaVerified(redirect.substringAfter("captcha_token="))
        vm.retryLoginAfterVerify()
        idleUntil { vm.xunleiAccount.value != null }
        assertEquals("frank", vm.xunleiAccount.value!!.nickname)
    }

    @Test
    fun cloudTabShowsQuotaAndBrowsesTheDrive() {
        cloud.bytes("drives/quark/alice/photos/p.jpg", 2048)
        cloud.bytes("drives/quark/alice/top.bin", 1024)
        // Storing the account directly skips login. 跳过 leaves the onboarding, and 网盘 opens the
        // drive tab, where used space shows as 2048 + 1024 = 3072 bytes, or 3.0 KB.
        runBlocking { database.quarkAccountDao().upsert(QuarkAccountEntity("qk=1", "alice")) }
        compose.onNodeWithText("跳过").performClick()
        compose.onNodeWithText("网盘").performClick()
        waitForText("3.0 KB / 10.00 GB")
        compose.onNodeWithText("夸克网盘").performClick()
        waitForText("photos")
        compose.onNodeWithText("top.bin").assertExists()
        compose.onNodeWithText("photos").performClick()
        waitForText("p.jpg")
    }

    @Test
    fun quarkFilesRenameMoveAndDelete() {
        val home = File(cloud.root, "drives/quark/alice")
        cloud.file("drives/quark/alice/a.txt", "a")
        File(home, "dir").mkdirs()
        // The manager is only handed to the view model here, with fixed settings lambdas.
        val dm = DownloadManager(context, database.downloadTaskDao(), ChunkDownloader { HttpClients.downloadClient() }, { 1 }, { null }, { 1 }, { 0 }, { 0 }, { false }, { false })
        val vm = QuarkCloudViewModel(QuarkApi(), { "qk=1" }, dm)
        fun files() = (vm.state as? QuarkCloudUiState.Loaded)?.files?.map { it.name }
        vm.refresh()
        // The listing is expected with the folder before the file.
        idleUntil { files() == listOf("dir", "a.txt") }
        // Index 1 is a.txt, after dir.
        vm.rename((vm.state as QuarkCloudUiState.Loaded).files[1], "b.txt")
        idleUntil { files() == listOf("dir", "b.txt") }
        // null lists the top-level folders; opening dir then makes it the move target for b.txt.
        vm.openMoveFolder(null)
        idleUntil { vm.moveFolders.map { it.name } == listOf("dir") }
        vm.openMoveFolder(vm.moveFolders[0])
        vm.move(listOf((vm.state as QuarkCloudUiState.Loaded).files[1]))
        idleUntil { files() == listOf("dir") }
        assertTrue(File(home, "dir/b.txt").exists())
        // Deleting every listed entry must leave the drive folder empty on disk.
        vm.delete((vm.state as QuarkCloudUiState.Loaded).files)
        idleUntil { files() == emptyList<String>() }
        assertTrue(home.list()!!.isEmpty())
    }
}
