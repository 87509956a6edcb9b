package com.eldeza.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.eldeza.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val cloud = TestCloud()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun onboardingFirstThenTheTabsSwitch() {
        compose.onNodeWithText("解析分享").assertExists()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("开始使用").performClick()
        assertTrue(context.getSharedPreferences("yunx_prefs", 0).getBoolean("onboarding_shown", false))
        cloud.file("shares/baidu/1start/hello.txt", "hi")
        compose.onNodeWithText("分享链接").performTextInput("看看 https://pan.baidu.com/s/1start")
        compose.onNode(hasText("解析") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        waitForText("hello.txt")
        compose.onNodeWithText("下载").performClick()
        waitForText("暂无下载任务")
        compose.onNodeWithText("网盘").performClick()
        waitForText("夸克网盘")
    }

    @Test
    fun newerReleaseOffersAnUpdateThatLandsInTheDownloadTab() {
        cloud.bytes("update/v9.9.9/yunx-9.9.9.apk", 4096)
        context.getSharedPreferences("yunx_prefs", 0).edit().putBoolean("onboarding_shown", true).commit()
        compose.activityRule.scenario.recreate()
        waitForText("发现新版本 v9.9.9")
        compose.onNodeWithText("立即更新").performClick()
        waitForText("yunx-9.9.9.apk")
        idleUntil { runBlocking { database.downloadTaskDao().getAll() }.singleOrNull()?.status == 3 }
        assertEquals(4096L, runBlocking { database.downloadTaskDao().getAll() }.single().totalBytes)
    }
}
