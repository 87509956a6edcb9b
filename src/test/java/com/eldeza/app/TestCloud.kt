package com.eldeza.app

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.network.HttpClients
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import stub.CloudServer
import java.io.File

/** Order 0 in a test with a compose rule. The stand-in server on a temporary data folder that each test fills, with the base URL pointed at it. */
class TestCloud : ExternalResource() {
    private val folder = TemporaryFolder()
    lateinit var root: File
    lateinit var server: CloudServer

    override fun before() {
        // The compose test rule's host activity, which the app's manifest does not declare.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        folder.create()
        root = folder.root
        file("accounts.txt", "quark alice qk=1\nuc bob uc=2\nbaidu carol bd=3\nc139 dave c139=4 Basic-d4\npan123 erin pw123\nxunlei frank pwxl captcha\n")
        server = CloudServer(root.toPath(), 0)
        System.setProperty(HttpClients.BASE_URL_PROPERTY, server.baseUrl())
    }

    override fun after() {
        server.stop()
        folder.delete()
    }

    fun file(path: String, content: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText(content) }

    fun bytes(path: String, size: Int) = File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { (it * 31 + it / 7).toByte() }) }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

val database: AppDatabase get() = AppDatabase.get(context)

/** Runs the main looper, where view model work resumes, until the condition holds. */
fun idleUntil(seconds: Int = 15, done: () -> Boolean) {
    repeat(seconds * 50) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
