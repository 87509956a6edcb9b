/*
 * Runs the whole MainActivity under Robolectric against the TestCloud rule. It covers onboarding
 * and tab switching, the update offer and its download, taking a clipboard link once, back
 * handling and replaying the onboarding, one download queue kept across recreation, and a storage
 * permission answered after a rotation. The flag onboarding_shown in the yunx_prefs preferences
 * decides whether onboarding shows; tests that skip it set the flag and recreate the activity.
 * waitForText matches whole texts only.
 */
package com.eldeza.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadService
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.ui.MainActivity
import com.eldeza.app.ui.SnackbarController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val cloud = TestCloud()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The clipboard is set on the UI thread.
     */
    private fun copy(text: String) = compose.runOnUiThread { context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text)) }

    @Test
    fun onboardingFirstThenTheTabsSwitch() {
        compose.onNodeWithText("解析分享").assertExists()
        // On first launch, notifications are the only permission asked for.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("开始使用").performClick()
        // Finishing the onboarding stores its flag.
        assertTrue(context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE).getBoolean("onboarding_shown", false))
        cloud.file("shares/baidu/1start/hello.txt", "hi")
        compose.onNodeWithText("分享链接").performTextInput("看看 https://pan.baidu.com/s/1start")
        // Only the node that is both labelled 解析 and a button is clicked.
        compose.onNode(hasText("解析") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        waitForText("hello.txt")
        // 下载 switches to the download tab, which shows its empty text.
        compose.onNodeWithText("下载").performClick()
        waitForText("暂无下载任务")
        compose.onNodeWithText("网盘").performClick()
        waitForText("夸克网盘")
    }

    @Test
    fun newerReleaseOffersAnUpdateThatLandsInTheDownloadTab() {
        // A release file under update/v9.9.9 makes the app offer 9.9.9; accepting it queues the
        // apk as a download task.
        cloud.bytes("update/v9.9.9/yunx-9.9.9.apk", 4096)
        context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_shown", true).commit()
        compose.activityRule.scenario.recreate()
        waitForText("发现新版本 v9.9.9")
        compose.onNodeWithText("立即更新").performClick()
        waitForText("yunx-9.9.9.apk")
        // The update task must finish with status 3 and all 4096 bytes.
        idleUntil { runBlocking { database.downloadTaskDao().getAll() }.singleOrNull()?.status == 3 }
        assertEquals(4096L, runBlocking { database.downloadTaskDao().getAll() }.single().totalBytes)
    }

    @Test
    fun aClipboardLinkIsTakenOnce() {
        compose.onNodeWithText("跳过").performClick()
        // The clipboard link fills the input; the text typed in its place must survive leaving the
        // tab and coming back, while a new clipboard link replaces it.
        copy("https://pan.baidu.com/s/1old")
        waitForText("https://pan.baidu.com/s/1old")
        compose.onNodeWithTag("link").performTextClearance()
        compose.onNodeWithTag("link").performTextInput("https://pan.baidu.com/s/1typed")
        compose.onNodeWithText("下载").performClick()
        waitForText("暂无下载任务")
        compose.onNodeWithText("解析").performClick()
        waitForText("https://pan.baidu.com/s/1typed")
        copy("https://pan.baidu.com/s/1new")
        waitForText("https://pan.baidu.com/s/1new")
    }

    @Test
    fun backClosesBookmarksAndAboutReplaysTheOnboarding() {
        compose.onNodeWithText("跳过").performClick()
        // Clicking the control described as x is expected to show 收藏.
        compose.onNodeWithContentDescription("x").performClick()
        waitForText("收藏")
        // Back must close the bookmarks without finishing the activity.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("收藏")).fetchSemanticsNodes().isEmpty() }
        assertFalse(compose.activity.isFinishing)
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("关于").performScrollTo().performClick()
        compose.onNodeWithText("版本 1.0.0").assertExists()
        compose.onNodeWithText("重新查看引导").performClick()
        compose.onNodeWithText("跳过").assertExists()
        // A message sent while the onboarding hides the tabs waits for their snackbar host.
        SnackbarController.show("稍后显示")
        compose.onNodeWithText("跳过").performClick()
        waitForText("稍后显示")
    }

    @Test
    fun aRecreatedActivityKeepsTheOneDownloadQueue() {
        // One task at a time and a 50,000 limit keep slow.bin running, so the update task waits:
        // statuses 1 and 0.
        SettingsRepository(context).run { setMaxConcurrentDownloads(1); setDownloadSpeedLimit(50_000) }
        cloud.bytes("shares/baidu/s/slow.bin", 500_000)
        val link = runBlocking { BaiduApi().shareLink("s", "", ShareFile("slow.bin", "slow.bin", false, 500_000), emptyMap()) }
        // DownloadManager.active is used before and after the recreation, and both tasks must end
        // up in the same queue.
        val slow = runBlocking { DownloadManager.active!!.enqueue(link.url, "slow.bin", 500_000, link.headers) }
        cloud.bytes("update/v9.9.9/yunx-9.9.9.apk", 4096)
        context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_shown", true).commit()
        compose.activityRule.scenario.recreate()
        waitForText("发现新版本 v9.9.9")
        compose.onNodeWithText("立即更新").performClick()
        waitForText("yunx-9.9.9.apk")
        val dao = database.downloadTaskDao()
        assertEquals(listOf(1, 0), runBlocking { dao.getAll() }.sortedBy { it.id }.map { it.status })
        // Starting the service must post a notification that counts one running task.
        Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.allNotifications.any { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".startsWith("1 个任务下载中") } }
        // Pausing slow.bin frees the only slot, so the newest task, the update, runs to status 3.
        runBlocking { DownloadManager.active!!.pause(slow) }
        idleUntil { runBlocking { dao.getAll() }.maxBy { it.id }.status == 3 }
    }

    /** Answers a permission request as the system does, whatever activity now stands. */
    private fun answer(requestCode: Int, permission: String) = compose.runOnUiThread {
        shadowOf(compose.activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission)).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
    }

    @Test
    fun aStoragePermissionAskedBeforeARotationIsAnsweredAfterIt() {
        // Answers the notification request of the first launch, request code 0.
        answer(0, Manifest.permission.POST_NOTIFICATIONS)
        cloud.bytes("shares/baidu/s/a.bin", 1000)
        val link = runBlocking { BaiduApi().shareLink("s", "", ShareFile("a.bin", "a.bin", false, 1000), emptyMap()) }
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to P so that enqueueing asks for WRITE_EXTERNAL_STORAGE; the finally
        // block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val id = runBlocking { DownloadManager.active!!.enqueue(link.url, "a.bin", 1000, link.headers) }
            val asked = shadowOf(compose.activity)
            idleUntil { asked.lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
            // The activity is recreated before the answer arrives; the grant is sent with the
            // recorded request code to the new activity, and the task must still finish.
            compose.activityRule.scenario.recreate()
            shadowOf(context as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            answer(asked.lastRequestedPermission.requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            idleUntil { runBlocking { database.downloadTaskDao().get(id) }?.status == 3 }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
