package com.taltevo.guard

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, opens each tab and saves the screen as target/screens/<tab>.png
 * (or prints the screen's text where native graphics cannot draw). Not a test: run it with
 * mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val dir = File("target/screens").apply { mkdirs() }
        for (tab in listOf("Panel", "Apps", "Red", "Alertas")) {
            rule.onNode(hasText(tab) and hasClickAction()).performClick()
            rule.waitForIdle()
            try {
                val file = File(dir, "$tab.png")
                file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("$tab: ${file.path}")
            } catch (e: Throwable) {
                println("$tab (no image: $e)\n" + rule.onRoot().printToString())
            }
        }
    }
}
