/*
 * Runs one start-up test: MainActivity is launched from a Home intent, the test waits until the
 * first app shows, checks the favorites header and saves a PNG of the whole window.
 */
package com.zalvodor.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start: MainActivity opened as the system does for a Home press, with stand-in apps
// installed; writes a screenshot of the home page to target/home.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStart {
    /**
     * An empty rule launches no activity, so the test can start MainActivity itself with its own
     * intent.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Apps.installDefaults()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setClass(Apps.context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(home).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Phone").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("favorites".uppercase()).assertExists()
            // Relative to the working directory; absoluteFile makes the printed path complete.
            val file = File("target/home.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Real pixels come from the NATIVE graphics mode set on the class.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality value 100 has no effect.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Home screenshot: $file")
        }
    }
}
