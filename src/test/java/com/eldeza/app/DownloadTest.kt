/*
 * Tests ChunkDownloader and DownloadManager on files served from TestCloud share paths. They cover
 * a split download, pause and resume, retries, the tasks-at-once limit, the speed limit, and the
 * download screen. manager passes its arguments as constant lambdas. until polls the task row on
 * the test thread, and settle also runs the main looper where view model work resumes. The tests
 * expect task status 0 while waiting, 1 while running, 2 once paused, 3 when finished and 4 on
 * failure.
 */
package com.eldeza.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.ChunkDownloader
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.network.BaiduApi
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.screens.DownloadScreen
import com.eldeza.app.ui.viewmodel.DownloadViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule(order = 0) val cloud = TestCloud()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Thread count, tasks at once, speed limit and retries are fixed per test through these
     * parameters; a custom downloader can replace the HTTP client.
     */
    private fun manager(threads: Int = 4, max: Int = 3, limit: Long = 0, retries: Int = 2, downloader: ChunkDownloader = ChunkDownloader { HttpClients.downloadClient() }) =
        DownloadManager(context, database.downloadTaskDao(), downloader, { threads }, { null }, { max }, { limit }, { retries }, { false }, { false })

    /** A share file's direct link from the stand-in. */
    private fun link(name: String, size: Int): Pair<File, com.eldeza.app.data.network.DirectLink> {
        val file = cloud.bytes("shares/baidu/s/$name", size)
        // Baidu's share link for share s with no code.
        return file to runBlocking { BaiduApi().shareLink("s", "", ShareFile(name, name, false, size.toLong()), emptyMap()) }
    }

    /**
     * Null once the task row is deleted.
     */
    private suspend fun task(id: Long) = database.downloadTaskDao().get(id)

    /**
     * Polls every 50 ms, 20 times a second; the default 20 seconds means up to 400 checks.
     */
    private suspend fun until(seconds: Int = 20, done: suspend () -> Boolean) {
        repeat(seconds * 20) { if (done()) return; delay(50) }
        throw AssertionError("timed out")
    }

    /** Runs the main looper (where view model work resumes) until the condition holds. */
    private fun settle(done: suspend () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { done() }
    }

    @Test
    fun fileArrivesWholeInSeveralParts() = runBlocking {
        val (file, link) = link("big.bin", 1_000_000)
        val out = File(context.filesDir, "big.bin")
        var parts = 0
        val size = RandomAccessFile(out, "rw").use {
            // Four parts are asked for. The callback's third value is tracked as its largest seen
            // part count, and download returns the byte count written.
            ChunkDownloader { HttpClients.downloadClient() }.download(link.url, link.headers, it.channel, File(context.filesDir, "state"), 4, 0, 0) { _, _, p ->
                parts = maxOf(parts, p)
            }
        }
        assertEquals(1_000_000L, size)
        assertEquals(4, parts)
        assertArrayEquals(file.readBytes(), out.readBytes())
    }

    @Test
    fun pauseThenResumeFinishesWithSameBytes() = runBlocking {
        val (file, link) = link("p.bin", 600_000)
        // The speed limit slows the task so the pause lands before the last byte.
        val dm = manager(limit = 300_000)
        val id = dm.enqueue(link.url, "p.bin", 600_000, link.headers, "baidu")
        until { (task(id)?.downloadedBytes ?: 0) > 0 }
        dm.pause(id)
        val paused = task(id)!!
        assertEquals(2, paused.status)
        assertTrue(paused.downloadedBytes < 600_000)
        dm.resume(id)
        until { task(id)?.status == 3 }
        assertArrayEquals(file.readBytes(), File(task(id)!!.localPath).readBytes())
    }

    @Test
    fun failingPartIsRetriedThenTaskFails() = runBlocking {
        val (_, link) = link("f.bin", 400_000)
        val attempts = AtomicInteger()
        // The second part's server always answers 503.
        val client = HttpClients.downloadClient().newBuilder().addInterceptor { chain ->
            val range = chain.request().header("Range").orEmpty()
            // With 2 threads and 400,000 bytes, the second part starts at byte 400000 / 2 =
            // 200000.
            if (range.startsWith("bytes=200000-")) {
                attempts.incrementAndGet()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503).message("busy").body("".toResponseBody()).build()
            } else chain.proceed(chain.request())
        }.build()
        val dm = manager(threads = 2, retries = 2, downloader = ChunkDownloader { client })
        val id = dm.enqueue(link.url, "f.bin", 400_000, link.headers, "baidu")
        until { task(id)?.status == 4 }
        // One first try plus 2 retries gives 3 attempts before the task ends in status 4.
        assertEquals(3, attempts.get())
    }

    @Test
    fun tasksAtOnceLimitHolds() = runBlocking {
        val (_, a) = link("a.bin", 300_000)
        val (_, b) = link("b.bin", 300_000)
        // With one task at a time, the second waits at status 0 until the first reaches 3.
        val dm = manager(max = 1, limit = 500_000)
        val first = dm.enqueue(a.url, "a.bin", 0, a.headers)
        val second = dm.enqueue(b.url, "b.bin", 0, b.headers)
        until { task(first)?.status == 1 }
        assertEquals(0, task(second)!!.status)
        until { task(second)?.status == 1 }
        assertEquals(3, task(first)!!.status)
        until { task(second)?.status == 3 }
    }

    @Test
    fun speedLimitSlowsTheDownload() = runBlocking {
        val (_, link) = link("s.bin", 150_000)
        val started = System.nanoTime()
        RandomAccessFile(File(context.filesDir, "s.bin"), "rw").use {
            // With 100_000 as the limit, 150,000 bytes should take about 1.5 s at 100,000 bytes
            // per second; the check allows down to 1.4 s.
            ChunkDownloader { HttpClients.downloadClient() }.download(link.url, link.headers, it.channel, File(context.filesDir, "s.state"), 2, 100_000, 0) { _, _, _ -> }
        }
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 1400)
    }

    @Test
    fun downloadScreenPausesAndDeletesATask() {
        val (_, link) = link("ui.bin", 2_000_000)
        val dm = manager(limit = 100_000)
        // The speed limit keeps the 2 MB task running long enough to pause it from the screen.
        val id = runBlocking { dm.enqueue(link.url, "ui.bin", 2_000_000, link.headers) }
        compose.setContent { DownloadScreen(DownloadViewModel(dm), onGoToSettings = {}) }
        settle { task(id)?.status == 1 }
        compose.onNodeWithText("ui.bin").assertExists()
        compose.onNodeWithContentDescription("暂停").performClick()
        settle { task(id)?.status == 2 }
        // The first click is the row's delete icon; the second is the confirm button with the same
        // label.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("删除").performClick()
        settle { task(id) == null }
    }
}
