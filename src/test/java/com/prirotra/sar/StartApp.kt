/*
 * The start command (a runner, not a test: `mvn test` leaves it out, it runs only when named):
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It launches MainActivity under Robolectric (the app's host), lets the first screen settle,
 * prints the texts on screen and saves a PNG of it as target/start-screen.png (or under the
 * folder given by -Dbuild.dir), drawn with Robolectric's native graphics.
 */
package com.prirotra.sar

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    @Test
    fun start() {
        // The first screen waits for the stored settings before it shows anything.
        rule.waitUntil(10_000) { texts().isNotEmpty() }
        rule.waitForIdle()
        println("=== Texts on screen ===")
        texts().forEach { println(it) }
        val png = File(System.getProperty("build.dir") ?: "target", "start-screen.png")
        png.parentFile.mkdirs()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screen saved to ${png.absolutePath} ===")
    }
}
