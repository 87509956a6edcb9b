package com.eldeza.app.data.download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.coroutines.coroutineContext

/** What a running download reports: bytes done, total bytes, parts in flight. */
fun interface DownloadProgress {
    fun update(done: Long, total: Long, parts: Int)
}

/**
 * Fetches a file in HTTP Range parts written in place. The bytes each part has written are kept
 * in a state file, so a download resumes from them; a server that ignores Range gets one stream.
 */
class ChunkDownloader(val client: () -> OkHttpClient) {
    /** Returns the file's size. Throws when a part still fails after [retries] more tries. */
    suspend fun download(
        url: String, headers: Map<String, String>, out: FileChannel, state: File,
        threads: Int, speedLimit: Long, retries: Int, progress: DownloadProgress,
    ): Long = withContext(Dispatchers.IO) {
        val total = retrying(retries) { probe(url, headers) }
        val limiter = Limiter(speedLimit)
        if (total < 0) return@withContext retrying(retries) { single(url, headers, out, limiter, progress) }
        val n = threads.coerceIn(1, 32).toLong().coerceAtMost(maxOf(1L, total / MIN_PART)).toInt()
        val saved = state.takeIf { it.exists() }?.readText()?.trim()?.split(" ")?.map { it.toLong() }
        val done = AtomicLongArray(n).also { d -> if (saved?.size == n + 1 && saved[0] == total) repeat(n) { d.set(it, saved[it + 1]) } }
        val active = AtomicInteger(0)
        fun sum() = (0 until n).sumOf { done.get(it) }
        coroutineScope {
            (0 until n).map { i ->
                async {
                    val start = total * i / n
                    val end = total * (i + 1) / n - 1
                    retrying(retries) {
                        if (start + done.get(i) > end) return@retrying
                        active.incrementAndGet()
                        try {
                            fetch(url, headers, "bytes=${start + done.get(i)}-$end") { buf, k ->
                                out.write(ByteBuffer.wrap(buf, 0, k), start + done.get(i))
                                done.addAndGet(i, k.toLong())
                                synchronized(state) { state.writeText("$total " + (0 until n).joinToString(" ") { done.get(it).toString() }) }
                                progress.update(sum(), total, active.get())
                                limiter.take(k)
                            }
                        } finally {
                            active.decrementAndGet()
                        }
                        if (start + done.get(i) <= end) throw IOException("part $i ended early")
                    }
                }
            }.awaitAll()
        }
        progress.update(total, total, 0)
        state.delete()
        total
    }

    /** The size from a one-byte Range request, or -1 when the server answers without ranges. */
    private fun probe(url: String, headers: Map<String, String>): Long =
        client().newCall(request(url, headers, "bytes=0-0")).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            if (r.code == 206) r.header("Content-Range")!!.substringAfter('/').toLong() else -1
        }

    private suspend fun single(url: String, headers: Map<String, String>, out: FileChannel, limiter: Limiter, progress: DownloadProgress): Long {
        var written = 0L
        out.truncate(0)
        val total = fetch(url, headers, null) { buf, k ->
            out.write(ByteBuffer.wrap(buf, 0, k), written)
            written += k
            progress.update(written, -1, 1)
            limiter.take(k)
        }
        if (total >= 0 && written != total) throw IOException("stream ended early")
        return written
    }

    /** Streams the response body; returns its announced length (-1 if none). */
    private suspend fun fetch(url: String, headers: Map<String, String>, range: String?, sink: suspend (ByteArray, Int) -> Unit): Long =
        client().newCall(request(url, headers, range)).execute().use { r ->
            if (r.code != (if (range == null) 200 else 206)) throw IOException("HTTP ${r.code}")
            val input = r.body!!.byteStream()
            val buf = ByteArray(32 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val k = input.read(buf)
                if (k < 0) break
                sink(buf, k)
            }
            r.body!!.contentLength()
        }

    private fun request(url: String, headers: Map<String, String>, range: String?) = Request.Builder().url(url).apply {
        headers.forEach { (k, v) -> header(k, v) }
        range?.let { header("Range", it) }
    }.build()

    private suspend fun <T> retrying(retries: Int, block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: IOException) {
                if (++attempt > retries) throw e
                delay(300L * attempt)
            }
        }
    }

    /** Holds a task's transfer to its bytes-per-second limit (0: none). */
    private class Limiter(private val limit: Long) {
        private val started = System.nanoTime()
        private var taken = 0L

        suspend fun take(bytes: Int) {
            if (limit <= 0) return
            val due = synchronized(this) { taken += bytes; taken * 1000 / limit } - (System.nanoTime() - started) / 1_000_000
            if (due > 0) delay(due)
        }
    }

    private companion object {
        const val MIN_PART = 64 * 1024L
    }
}
