/*
 * Runs AppActivity under Robolectric, which shows one web app in its own WebView, and checks how
 * it connects to MainActivity. The first test starts it with a URL and a "name" extra. It then
 * calls the shadow WebView's client, chrome client and download listener directly, as the WebView
 * would, to check loading, the task label, injected scripts, which hosts stay in the app, the
 * picker, downloads and the back key. The second test first marks a MainActivity panel ready, so
 * that login lookups from the app's page bridge are answered by that panel and the reply is
 * evaluated back in the app's page.
 */
package ru.ralbevel.browser

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Bridge calls post their work to the main looper, so each test drains it before checking what
     * was evaluated.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun aWebAppRunsInItsOwnWebViewAndSendsOtherHostsToTheBrowser() {
        val intent = Intent(context, AppActivity::class.java).setData(Uri.parse("https://app.example/start")).putExtra("name", "Почта")
        val a = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        val web: WebView = privateField(a, "web")
        val page = shadowOf(web)
        assertEquals("https://app.example/start", page.lastLoadedUrl)
        // The label is read from Activity's private mTaskDescription, so the "name" extra must end
        // up in the task description.
        assertEquals("Почта", privateField<android.app.ActivityManager.TaskDescription>(a, "mTaskDescription", android.app.Activity::class.java).label)
        page.webViewClient.onPageFinished(web, "https://app.example/start")
        // onPageFinished must evaluate exactly the three asset scripts in this order, joined with
        // "\n;"; any other order or separator fails here.
        val scripts = listOf("autofill", "consent", "noautoplay").joinToString("\n;") { context.assets.open("ext/$it.js").reader().readText() }
        assertEquals(scripts, page.lastEvaluatedJavascript)
        // A link to the app's own host returns false and loads in place, while another host
        // returns true and starts MainActivity with that URL as its data.
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, webRequest("https://app.example/inbox", true, true)))
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, webRequest("https://other.example/x", true, true)))
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "https://other.example/x", opened.component!!.className to opened.dataString)
        page.webChromeClient.onShowFileChooser(web, { }, chooserParams(Intent(Intent.ACTION_GET_CONTENT)))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)
        // Index 0 is the first DownloadManager request, so the download must be enqueued through
        // the system service.
        page.downloadListener.onDownloadStart("https://app.example/f.zip", "UA", "", "application/zip", 1)
        assertEquals("https://app.example/f.zip", shadowOf(shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(0)).uri.toString())
        // With history, the back key calls goBack; without it, the task is moved to the back
        // instead of the activity finishing.
        page.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        page.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun loginsGoThroughTheBrowsersPanel() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val panel: WebView = privateField(main, "aiWeb")
        (shadowOf(panel).getJavascriptInterface("VectorApp") as MainActivity.AppBridge).ready()
        val a = Robolectric.buildActivity(AppActivity::class.java, Intent(context, AppActivity::class.java).setData(Uri.parse("https://app.example/"))).setup().get()
        val web: WebView = privateField(a, "web")
        val bridge = shadowOf(web).getJavascriptInterface("VectorPage") as AppActivity.Bridge
        // "l1" is the page's own request id, which comes back unchanged in the reply below.
        bridge.findLogins("l1", ""); idle()
        // The lookup sent to the panel ends with the app's host, so logins are matched by the host
        // of the app's URL.
        val find = scripts(panel).last { it.first.contains("logins-find") }.first
        assertTrue(find.endsWith(", \"app.example\")"))
        (shadowOf(panel).getJavascriptInterface("VectorApp") as MainActivity.AppBridge).reply(cmdId(find), "[{\"username\":\"ann\",\"password\":\"1\"}]")
        idle()
        assertEquals("window.__vectorLogins && window.__vectorLogins(\"l1\", [{\"username\":\"ann\",\"password\":\"1\"}])", shadowOf(web).lastEvaluatedJavascript)
        // Saving expects no answer: the test only checks that a logins-save command reached the
        // panel.
        bridge.saveLogin("{\"username\":\"ann\",\"password\":\"2\"}"); idle()
        assertTrue(scripts(panel).last().first.contains("logins-save"))
    }
}
