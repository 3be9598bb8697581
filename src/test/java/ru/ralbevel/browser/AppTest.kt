/*
 * Test support: MainActivity started as the manifest starts it, the panel answered for through
 * what Kotlin evaluates in it and the VectorApp bridge object, page loads reported as the WebView
 * reports them, and outside hosts at fixed addresses sent to a local stand-in.
 */
package ru.ralbevel.browser

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, keeping every script evaluated in it (robolectric.properties names it). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
    @Implementation public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script to callback)
        super.evaluateJavascript(script, callback)
    }
}

/** Every script evaluated in [web], oldest first. */
fun scripts(web: WebView) = Shadow.extract<RecordingWebView>(web).scripts

/** A request as the WebView hands it to its client. */
fun webRequest(url: String, main: Boolean = false, gesture: Boolean = false) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The value of [owner]'s private field [name], declared in [type]. */
@Suppress("UNCHECKED_CAST")
fun <T> privateField(owner: Any, name: String, type: Class<*> = owner.javaClass): T =
    type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

/** What a page's file input asks of the file chooser. */
fun chooserParams(intent: Intent) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(intent.type ?: "*/*")
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = intent
}

/** The call id of the panel command in [script]. */
fun cmdId(script: String) = Regex("__cmd\\(\"([^\"]+)\"").find(script)!!.groupValues[1]

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val activity: MainActivity get() = rule.activity

    fun idle() { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
    fun <T> field(name: String): T = privateField(activity, name, MainActivity::class.java)
    fun tabs(): List<Tab> = field("tabs")
    val panelWeb get() = field<WebView>("aiWeb")
    val panel get() = shadowOf(panelWeb)
    val app get() = panel.getJavascriptInterface("VectorApp") as MainActivity.AppBridge
    fun page(t: Tab = activity.tab) = shadowOf(t.web)
    fun pageBridge(t: Tab = activity.tab) = page(t).getJavascriptInterface("VectorPage") as MainActivity.PageBridge

    /** The panel has loaded: what waited runs now. */
    fun ready() { app.ready(); idle() }
    /** The last script evaluated in the panel that contains [part]. */
    fun panelScript(part: String) = scripts(panelWeb).last { it.first.contains(part) }.first
    /** The panel's answer to the script Kotlin evaluated last. */
    fun answer(result: String) { panel.lastEvaluatedJavascriptCallback.onReceiveValue(result); idle() }
    /** A page load as the WebView reports it: started, in the history, finished. */
    fun load(url: String, t: Tab = activity.tab) {
        val client = page(t).webViewClient
        t.web.loadUrl(url)
        client.onPageStarted(t.web, url, null)
        page(t).pushEntryToHistory(url)
        client.onPageFinished(t.web, url)
        idle()
    }
    /** The panel's answer to the last script that contains [part]. */
    fun answerTo(part: String, result: String) { scripts(panelWeb).last { it.first.contains(part) }.second!!.onReceiveValue(result); idle() }
    /** Lets [ms] milliseconds pass on the main thread. */
    fun later(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); rule.waitForIdle() }
    fun click(description: String) { rule.onNodeWithContentDescription(description).performClick(); idle() }
}

/**
 * A local stand-in for the outside hosts that the code names with fixed https addresses
 * (translation, crash reports): every https request goes to it as /<host><path>.
 */
object LocalHosts {
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    @Volatile var respond: (path: String, body: String) -> Pair<Int, String> = { _, _ -> 404 to "" }
    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                requests.add(ex.requestURI.toString() to body)
                val (code, out) = respond(ex.requestURI.toString(), body)
                val bytes = out.toByteArray()
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun install() {
        System.setProperty("vector.test.port", server.address.port.toString())
        requests.clear()
        runCatching {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http://127.0.0.1:${System.getProperty("vector.test.port")}/${u.host}${u.file}").openConnection()
                }
            }
        }
    }
}
