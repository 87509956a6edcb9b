package com.eldeza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stub.CloudServer
import java.io.File
import java.nio.file.Files

/**
 * The app's start (README): the stand-in server on a copy of stubs/sample, the base URL pointed at
 * it, and MainActivity hosted by Robolectric; prints what the first screen shows and saves it to
 * target/start-screen.png. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val data = Files.createTempDirectory("sample").toFile()
    private lateinit var server: CloudServer

    @get:Rule(order = 0) val stand = object : ExternalResource() {
        override fun before() {
            File("stubs/sample").copyRecursively(data)
            server = CloudServer(data.toPath(), 0)
            System.setProperty(HttpClients.BASE_URL_PROPERTY, server.baseUrl())
            println("stand-in server on ${server.baseUrl()} serving a copy of stubs/sample")
        }

        override fun after() = server.stop()
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println(compose.onRoot().printToString())
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
    }
}
