package com.eldeza.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.eldeza.app.data.backup.AuthBackupManager
import com.eldeza.app.data.backup.AuthCrypto
import com.eldeza.app.data.db.BaiduAccountEntity
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.Pan123AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.db.UCAccountEntity
import com.eldeza.app.data.db.XunleiAccountEntity
import com.eldeza.app.data.prefs.SettingsRepository
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.screens.SettingsScreen
import com.eldeza.app.ui.screens.ThemeScreen
import com.eldeza.app.ui.theme.ThemeController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val cloud = TestCloud()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val db get() = database
    private fun backups() = AuthBackupManager(db.quarkAccountDao(), db.ucAccountDao(), db.xunleiAccountDao(), db.baiduAccountDao(), db.c139AccountDao(), db.pan123AccountDao())

    private suspend fun accounts() = listOf(
        db.quarkAccountDao().getAccount(), db.ucAccountDao().getAccount(), db.xunleiAccountDao().getAccount(),
        db.baiduAccountDao().getAccount(), db.c139AccountDao().getAccount(), db.pan123AccountDao().getAccount(),
    )

    private suspend fun clearAll() = listOf(db.quarkAccountDao(), db.ucAccountDao(), db.xunleiAccountDao(), db.baiduAccountDao(), db.c139AccountDao(), db.pan123AccountDao()).forEach { it.clear() }

    @Test
    fun backupRestoresTheSixAccountsWithAndWithoutPassword() = runBlocking {
        db.quarkAccountDao().upsert(QuarkAccountEntity("qk=1", "alice"))
        db.ucAccountDao().upsert(UCAccountEntity("uc=2", "bob"))
        db.xunleiAccountDao().upsert(XunleiAccountEntity("at", "rt", "dev", "cap", "frank"))
        db.baiduAccountDao().upsert(BaiduAccountEntity("bd=3", "carol"))
        db.c139AccountDao().upsert(C139AccountEntity("c139=4", "Basic-d4", "dave"))
        db.pan123AccountDao().upsert(Pan123AccountEntity("tok", "erin"))
        val before = accounts()
        val json = backups().export()
        assertFalse(AuthCrypto.isEncrypted(json))
        clearAll()
        assertEquals(6, backups().importJson(json))
        assertEquals(before, accounts())

        val sealed = AuthCrypto.encrypt(json, "s3cret")
        assertTrue(AuthCrypto.isEncrypted(sealed))
        assertFalse(sealed.contains("qk=1"))
        assertTrue(runCatching { AuthCrypto.decrypt(sealed, "wrong") }.isFailure)
        clearAll()
        assertEquals(6, backups().importJson(AuthCrypto.decrypt(sealed, "s3cret")))
        assertEquals(before, accounts())
    }

    @Test
    fun versionsCompareAndTheFeedIsRead() = runBlocking {
        assertTrue(UpdateChecker.compareVersions("v1.10.0", "1.9.9") > 0)
        assertTrue(UpdateChecker.compareVersions("1.2", "v1.2.1") < 0)
        assertEquals(0, UpdateChecker.compareVersions("V2.0.0", "2.0"))
        assertNull(UpdateChecker.fetchLatestRelease())
        cloud.bytes("update/v1.2.0/yunx-1.2.0.apk", 10)
        cloud.bytes("update/v1.10.0/yunx-1.10.0.apk", 10)
        cloud.file("update/v1.10.0/notes.txt", "修复若干问题")
        val release = UpdateChecker.fetchLatestRelease()!!
        assertEquals("v1.10.0", release.tagName)
        assertEquals("yunx-1.10.0.apk", release.apkName)
        assertEquals("修复若干问题", release.notes)
        assertTrue(UpdateChecker.mirrorUrl(release.apkUrl).endsWith("/mirror/update/files/v1.10.0/yunx-1.10.0.apk"))
    }

    @Test
    fun themeChoicesPersistAndSwitchTheLauncherAlias() {
        compose.setContent { ThemeScreen(onBack = {}) }
        compose.onNodeWithText("橙").performClick()
        compose.onNodeWithText("桌面图标").performScrollTo().performClick()
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("彩云").performScrollTo().performClick()
        val prefs = context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE)
        assertEquals(2, prefs.getInt("color_mode", -1))
        assertEquals(0xFFF57C00, prefs.getLong("seed_color", 0))
        assertEquals(3, prefs.getInt("app_icon", -1))
        val pm = context.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(ComponentName(context, "com.eldeza.app.IconAlias3")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ComponentName(context, "com.eldeza.app.IconAlias0")))
        ThemeController.load(context)
        assertEquals(0xFFF57C00, ThemeController.seedColor)
    }

    @Test
    fun downloadSettingReachesTheRepository() {
        compose.setContent {
            SettingsScreen(null, null, null, null, null, null, {}, {}, {}, {}, {}, {}, {}, backups(), {}, {}, {})
        }
        compose.onNodeWithTag("同时下载数+").performScrollTo().performClick()
        compose.onNodeWithTag("锁屏后继续下载").performScrollTo().performClick()
        val settings = SettingsRepository(context)
        assertEquals(4, settings.maxConcurrentDownloads)
        assertFalse(settings.keepDownloadWhenLocked)
    }
}
