/*
 * Hosts one web app in a full-screen WebView, taking the start URL from the launching intent's
 * data and labelling the recents entry with a name extra and an optional stored icon. Links on the
 * start URL's host load in place. Tapped main-frame links to other hosts go to MainActivity, and
 * tapped non-web schemes go to openExternal. After each http(s) page finishes, three bundled asset
 * scripts run and can call back through Bridge, which relays login lookups and saves to
 * MainActivity.live. File picks go through pickFile, and downloads are queued with
 * DownloadManager.
 */
package ru.ralbevel.browser

import android.app.DownloadManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts

import java.io.File

import org.json.JSONObject

/**
 * Installed web app: its own task, shown in recents with its own title and icon.
 * Tapped main-frame links that leave the app's host open in the browser.
 */
class AppActivity : ComponentActivity() {
    private lateinit var web: WebView
    /**
     * Host of the start URL, or empty when it has none; each link's host is compared to it to
     * decide whether a tap leaves the app.
     */
    private var host = ""
    /**
     * Keeps the page's pending file-chooser callback until pickFile delivers a result, so each
     * request is answered once.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * parseResult gives null for a cancelled or empty pick, which tells the page the chooser
     * closed; clearing the field stops a later chooser from answering this callback again.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        fileCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no URL in the intent data there is nothing to show, so the activity finishes before
        // any view is built.
        val startUrl = intent?.dataString ?: return finish()
        host = Uri.parse(startUrl).host ?: ""

        val name = intent?.getStringExtra("name") ?: host
        val iconFile = File(filesDir, "apps/$host.png")
        val bmp = if (iconFile.exists()) BitmapFactory.decodeFile(iconFile.path) else null
        @Suppress("DEPRECATION")
        setTaskDescription(if (bmp != null) android.app.ActivityManager.TaskDescription(name, bmp)
                           else android.app.ActivityManager.TaskDescription(name))

        // page scripts injected after every http(s) page load
        val autofillJs = assets.open("ext/autofill.js").bufferedReader().use { it.readText() } + "\n;" +
            assets.open("ext/consent.js").bufferedReader().use { it.readText() } + "\n;" +
            assets.open("ext/noautoplay.js").bufferedReader().use { it.readText() }

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.mediaPlaybackRequiresUserGesture = false
            // Removes the "; wv" marker and a token such as "Version/4.0 " from the platform's
            // agent string, leaving the rest unchanged.
            settings.userAgentString = settings.userAgentString
                .replace("; wv", "")
                .replace(Regex("Version/\\d+\\.\\d+ "), "")
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            addJavascriptInterface(Bridge(), "VectorPage")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val u = request.url
                    val s = u.scheme ?: return false
                    if (s == "http" || s == "https") {
                        // hasGesture limits the hand-off to user taps, so redirects and script
                        // navigations to other hosts still load here, as do subframes.
                        if (request.isForMainFrame && request.hasGesture() && u.host != host) {
                            // tapped links leaving the app's host open in the browser
                            startActivity(Intent(Intent.ACTION_VIEW, u, this@AppActivity, MainActivity::class.java))
                            return true
                        }
                        return false
                    }
                    // Any scheme outside these and http(s), such as tel:, is never loaded in the
                    // WebView and goes to openExternal only when the user tapped.
                    if (s in listOf("about", "data", "blob", "javascript")) return false
                    if (request.hasGesture()) openExternal(this@AppActivity, view, u.toString())
                    return true
                }
                override fun onPageFinished(view: WebView, url: String) {
                    // Runs after every finished http(s) load, reloads included; the ";" separators
                    // let one evaluateJavascript call run all three scripts.
                    if (url.startsWith("http")) view.evaluateJavascript(autofillJs, null)
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                    // A new chooser request first cancels any still-pending callback with null,
                    // since the field holds only one.
                    fileCallback?.onReceiveValue(null)
                    fileCallback = cb
                    // If launching throws, the field is cleared and false tells WebView no chooser
                    // was shown.
                    return try { pickFile.launch(params.createIntent()); true }
                           catch (_: Throwable) { fileCallback = null; false }
                }
            }
            setDownloadListener { url, ua, cd, mime, _ ->
                try {
                    val req = DownloadManager.Request(Uri.parse(url))
                    req.setMimeType(mime)
                    req.addRequestHeader("User-Agent", ua)
                    // Copies the URL's cookies so downloads behind a login keep the session; the
                    // header is empty when there are none.
                    req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // guessFileName builds the saved name from the URL, the Content-Disposition
                    // value and the MIME type.
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, cd, mime))
                    (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                } catch (_: Throwable) {
                    // Any failure, from a bad URL to a rejected request, ends in a short toast.
                    Toast.makeText(this@AppActivity, "Не удалось скачать файл", Toast.LENGTH_SHORT).show()
                }
            }
        }
        val root = android.widget.FrameLayout(this).apply { addView(web) }
        // Padding the root by system bar and keyboard insets keeps the page out from under them;
        // returning CONSUMED stops the insets from passing further down.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val types = androidx.core.view.WindowInsetsCompat.Type.systemBars() or
                      androidx.core.view.WindowInsetsCompat.Type.ime()
            val i = insets.getInsets(types)
            v.setPadding(i.left, i.top, i.right, i.bottom)
            androidx.core.view.WindowInsetsCompat.CONSUMED
        }
        setContentView(root)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first; at its start the task moves behind others
                // instead of finishing, so the page stays loaded.
                if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        })

        // restoreState returns null when nothing could be restored, and then the start URL loads
        // fresh.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            web.loadUrl(startUrl)
        }
    }

    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); web.saveState(out) }
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }
    override fun onDestroy() { if (::web.isInitialized) web.destroy(); super.onDestroy() }

    // JS bridge for page autofill; login requests are relayed to the live MainActivity
    @Suppress("unused")
    inner class Bridge {
        @JavascriptInterface
        fun findLogins(id: String, ignored: String) {
            // The page calls in off the UI thread; post moves the work to the UI thread, where
            // web.url and evaluateJavascript are used.
            web.post {
                val page = web.url ?: return@post
                val h = Uri.parse(page).host ?: return@post
                // Nothing happens without a live MainActivity; the reply r is placed into the
                // script as a literal argument after the JSON-quoted id, and the call is skipped
                // when the page defines no window.__vectorLogins.
                MainActivity.live?.get()?.siteCmd("""{"cmd":"logins-find"}""", h) { r ->
                    web.evaluateJavascript("window.__vectorLogins && window.__vectorLogins(" +
                        JSONObject.quote(id) + ", $r)", null)
                }
            }
        }
        @JavascriptInterface
        fun saveLogin(json: String) {
            web.post {
                val h = Uri.parse(web.url ?: return@post).host ?: return@post
                // Unparsable JSON is dropped; a missing username or password becomes an empty
                // string through optString.
                val o = runCatching { JSONObject(json) }.getOrNull() ?: return@post
                MainActivity.live?.get()?.siteCmd(
                    JSONObject().put("cmd", "logins-save")
                        .put("username", o.optString("username"))
                        .put("password", o.optString("password"))
                        .toString(), h) {}
            }
        }
    }
}
