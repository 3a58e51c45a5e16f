package us.zalnonix.promoters

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import us.zalnonix.promoters.ui.LaunchActivity

/**
 * The README's start example, run on demand only (its name is outside surefire's default test
 * names): the office stand-in started, the app created from the manifest, LaunchActivity launched
 * and each screen it starts followed; prints the screen reached and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    @Test fun start(): Unit = StubServer().use {
        var a: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        while (true) {
            val next = shadowOf(a).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            a = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Reached ${a.javaClass.simpleName}; screenshot $png")
    }
}
