/*
 * Launches MainActivity as a run command rather than a check, in local mode or against a server
 * given by -Dorbital.server. It draws the window into a bitmap, saves it as
 * target/orbital-start.png, and prints the non-blank texts on screen.
 */
package app.orbital.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches MainActivity from the real manifest and resources,
 * optionally against -Dorbital.server=URL, and saves what it shows as target/orbital-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Only set when the property is given, and before launch so the first screen already uses
        // server mode.
        System.getProperty("orbital.server")?.let { Store(RuntimeEnvironment.getApplication()).putStr("server_url", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root: View = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero width or height if the window
        // has not been measured.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/orbital-start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Orbital started; screenshot: ${out.absolutePath}\nOn screen: " + texts(root).filter { it.isNotBlank() })
    }
}
