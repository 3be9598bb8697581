/*
 * Starts the app under Robolectric as a person would see it: CrashApp from the manifest, then
 * MainActivity with an optional address (-Durl=…) as its launch intent's data. It prints the texts
 * and descriptions on the screen and saves the screen as target/screen.png. Not a test: surefire
 * runs it only when asked by name (see README).
 */
package ru.ralbevel.browser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val url = System.getProperty("url")?.takeIf { it.isNotBlank() }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (url != null) intent.data = Uri.parse(url)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Robolectric's WebView loads nothing: report the shown tab's page as loaded, as a WebView would.
            scenario.onActivity { a ->
                val client = shadowOf(a.tab.web).webViewClient
                client.onPageStarted(a.tab.web, a.tab.web.url, null)
                client.onPageFinished(a.tab.web, a.tab.web.url)
            }
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            compose.waitForIdle()
            println("== Вектор: the screen's texts ==")
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.draw(Canvas(bmp))
                File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== saved target/screen.png (${bmp.width}×${bmp.height}) ==")
            }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }
}
