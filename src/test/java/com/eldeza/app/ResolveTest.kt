package com.eldeza.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.eldeza.app.data.download.ChunkDownloader
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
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
import com.eldeza.app.ui.screens.BookmarkScreen
import com.eldeza.app.ui.viewmodel.BookmarkViewModel
import com.eldeza.app.ui.viewmodel.ResolveUiState
import com.eldeza.app.ui.viewmodel.ResolveViewModel
import com.eldeza.app.ui.viewmodel.ShareLink
import com.eldeza.app.ui.viewmodel.ShareLinks
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResolveTest {
    @get:Rule(order = 0) val cloud = TestCloud()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val db get() = database
    private val downloads by lazy {
        DownloadManager(context, db.downloadTaskDao(), ChunkDownloader { HttpClients.downloadClient() }, { 2 }, { null }, { 0 }, { 0 }, { 0 }, { false }, { false })
    }

    /** Built as MainScreen builds it. */
    private fun viewModel(): ResolveViewModel {
        val quark = QuarkAccountRepository(db.quarkAccountDao(), QuarkApi())
        val uc = UCAccountRepository(db.ucAccountDao(), UCApi())
        val xunleiApi = XunleiApi()
        val xunlei = XunleiAccountRepository(db.xunleiAccountDao(), xunleiApi)
        val pan123 = Pan123AccountRepository(db.pan123AccountDao(), Pan123Api())
        return ResolveViewModel(
            quark, QuarkResolveRepository(QuarkApi()), uc, UCResolveRepository(UCApi()), xunlei,
            XunleiResolveRepository(xunleiApi, { xunlei.getAccount()?.accessToken }, { xunlei.getAccount()?.deviceId }, { null }, { null }),
            BaiduAccountRepository(db.baiduAccountDao(), BaiduApi()), BaiduResolveRepository(BaiduApi()),
            C139AccountRepository(db.c139AccountDao()), C139ResolveRepository(C139Api()),
            pan123, Pan123ResolveRepository(Pan123Api()) { pan123.getAccount()?.accessToken }, downloads, db.bookmarkDao(),
        )
    }

    @Test
    fun linkFormsParseToPlatformIdAndCode() {
        val cases = mapOf(
            "https://pan.quark.cn/s/ab12cd 提取码: q1w2" to ShareLink("quark", "ab12cd", "q1w2"),
            "https://drive.uc.cn/s/u7u7?public=1" to ShareLink("uc", "u7u7", ""),
            "链接：https://pan.xunlei.com/s/VNxyz?pwd=k9k9#" to ShareLink("xunlei", "VNxyz", "k9k9"),
            "https://pan.baidu.com/s/1AbC-d 密码：zz11" to ShareLink("baidu", "1AbC-d", "zz11"),
            "https://pan.baidu.com/share/init?surl=AbCd" to ShareLink("baidu", "AbCd", ""),
            "https://yun.139.com/shareweb/#/w/i/0a1b2c 访问码:8x8x" to ShareLink("c139", "0a1b2c", "8x8x"),
            "https://caiyun.139.com/m/i?2bqf" to ShareLink("c139", "2bqf", ""),
            "https://www.123pan.com/s/abc-DEF.html" to ShareLink("pan123", "abc-DEF", ""),
            "https://www.123684.com/s/zz9 提取码:ab12" to ShareLink("pan123", "zz9", "ab12"),
            "share://quark/8f00aa" to ShareLink("quark", "8f00aa", ""),
        )
        cases.forEach { (text, link) -> assertEquals(text, link, ShareLinks.parse(text)) }
        assertNull(ShareLinks.parse("https://example.com/s/abc"))
        assertNull(ShareLinks.parse("share://dropbox/abc"))
    }

    @Test
    fun shareResolvesOpensFoldersAndGoesBack() {
        cloud.file("shares/baidu/1s/movies/a.mkv", "a")
        cloud.file("shares/baidu/1s/notes.txt", "n")
        cloud.file("shares/baidu/1s.code", "abcd")
        val vm = viewModel()
        vm.parse("https://pan.baidu.com/s/1s 提取码: abcx")
        idleUntil { vm.state is ResolveUiState.Error }
        assertEquals("提取码错误", (vm.state as ResolveUiState.Error).message)
        vm.parse("https://pan.baidu.com/s/1s", "abcd")
        idleUntil { vm.state is ResolveUiState.Detail }
        val top = (vm.state as ResolveUiState.Detail).files
        assertEquals(listOf("movies", "notes.txt"), top.map { it.name })
        vm.openFolder(top[0])
        idleUntil { (vm.state as? ResolveUiState.Detail)?.files?.map { it.name } == listOf("a.mkv") }
        vm.navigateBack()
        idleUntil { (vm.state as? ResolveUiState.Detail)?.files == top }
        vm.navigateBack()
        assertEquals(ResolveUiState.Idle, vm.state)
    }

    @Test
    fun quarkShareAsksForSignInFirst() {
        cloud.file("shares/quark/q1/a.txt", "a")
        val vm = viewModel()
        vm.parse("https://pan.quark.cn/s/q1")
        idleUntil { vm.state is ResolveUiState.Error }
        assertEquals("quark", (vm.state as ResolveUiState.Error).loginPlatform)
        vm.parse("see https://pan.quark.cn/s/nothere")
        idleUntil { vm.state is ResolveUiState.Error }
        runBlocking { db.quarkAccountDao().upsert(com.eldeza.app.data.db.QuarkAccountEntity("qk=1", "alice")) }
        vm.parse("https://pan.quark.cn/s/q1")
        idleUntil { vm.state is ResolveUiState.Detail }
    }

    @Test
    fun downloadingAFolderQueuesItsFilesUnderItsName() {
        cloud.file("shares/c139/c1/album/x.jpg", "x")
        cloud.file("shares/c139/c1/album/sub/y.jpg", "y")
        cloud.file("shares/c139/c1/z.txt", "z")
        val vm = viewModel()
        vm.parse("share://c139/c1")
        idleUntil { vm.state is ResolveUiState.Detail }
        vm.selectAll()
        vm.downloadSelected()
        idleUntil { vm.downloadStarted }
        val tasks = runBlocking { db.downloadTaskDao().getAll() }.associate { it.fileName to it.folder }
        assertEquals(mapOf("x.jpg" to "album", "y.jpg" to "album/sub", "z.txt" to ""), tasks)
        vm.consumeDownloadStarted()
        assertTrue(!vm.downloadStarted)
    }

    @Test
    fun bookmarkScreenAddsFiltersAndDeletes() {
        val vm = BookmarkViewModel(db.bookmarkDao())
        var opened = ""
        compose.setContent { BookmarkScreen(vm, onBack = {}, onOpen = { opened = it }) }
        compose.onNodeWithText("添加收藏").performClick()
        compose.onNodeWithText("分享链接").performTextInput("https://pan.quark.cn/s/m1")
        compose.onNodeWithText("标题").performTextInput("电影合集")
        compose.onNodeWithText("提取码").performTextInput("aa11")
        compose.onNodeWithText("分类").performTextInput("电影")
        compose.onNodeWithText("添加").performClick()
        vm.add("https://pan.baidu.com/s/1d", "文档", "", "资料")
        idleUntil { vm.bookmarks.value.size == 2 }
        compose.onNodeWithText("资料").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("电影合集").assertDoesNotExist()
        compose.onNodeWithText("全部").performClick()
        compose.onNodeWithText("电影合集").performClick()
        assertEquals("https://pan.quark.cn/s/m1 提取码: aa11", opened)
        compose.onNodeWithText("文档").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        idleUntil { vm.bookmarks.value.map { it.title } == listOf("电影合集") }
    }
}
