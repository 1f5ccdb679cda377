/*
 * Produces one screenshot of what the app shows first, after the connection banner has had a
 * chance to clear.
 */
package com.alrarel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.alrarel.stub.StubServer
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * Starts the stand-in backend (stubs/) unless -Dalrarel.backend names a server, then runs AlrarelApp
 * and MainActivity in Robolectric against it and writes what the app shows to
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        goOnline()
        // Gives the connection banner's server probe time to answer (it stays up if none does).
        runCatching {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("اتصال برقرار نیست").fetchSemanticsNodes().isEmpty() }
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The bitmap matches the decor view's laid-out size, and drawing into it needs native
        // graphics mode.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png")
        // Creates target/screenshots on first run.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Starts StubServer only when no backend is named; its start() returns the port used
            // in the address.
            if (System.getProperty("alrarel.backend").isNullOrBlank()) {
                System.setProperty("alrarel.backend", "http://localhost:${StubServer.start()}")
            }
        }
    }
}
