package ru.ralbevel.browser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.WebViewAssetLoader
import java.lang.ref.WeakReference
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    companion object {
        var live: WeakReference<MainActivity>? = null
    }

    private var aiReady = false
    private lateinit var aiWeb: WebView
    private lateinit var assetLoader: WebViewAssetLoader
    private val tabs = mutableStateListOf<Tab>()
    private var current by mutableIntStateOf(0)
    private var showTabs by mutableStateOf(false)
    private var showMenu by mutableStateOf(false)
    private var showAi by mutableStateOf(false)
    private var aiExpanded by mutableStateOf(false)
    private var finding by mutableStateOf(false)
    private var findCount by mutableStateOf("")
    private var updateVersion by mutableStateOf<String?>(null)
    private var updating by mutableStateOf(false)
    private val appUpdater by lazy {
        AppUpdater(this) { updating = it }
    }

    private fun startUpdate(v: String) {
        appUpdater.start(v)
    }

    private val main = Handler(Looper.getMainLooper())
    private val pagePending = HashMap<String, (String) -> Unit>()
    private val cmdPending = HashMap<String, (String) -> Unit>()
    private val aiQueue = mutableListOf<() -> Unit>()
    // Host-based blocklist, loaded lazily once from ext/rules/domains.txt; empty if it can't be read.
    private val blocked: Set<String> by lazy {
        runCatching {
            assets.open("ext/rules/domains.txt").bufferedReader().readLines()
                .filter { it.isNotBlank() }.toHashSet()
        }.getOrDefault(emptySet())
    }
    // Honors the adblock toggle from the settings page (synced from the AI WebView).
    @Volatile private var adblockOn = true

    /** True if the host (or any parent domain) is in the shipped blocklist. */
    private fun isBlocked(host: String?): Boolean {
        if (!adblockOn || host == null) return false
        var h: String = host
        while (!blocked.contains(h)) {
            val dot = h.indexOf('.')
            if (dot < 0) return false
            // Stop before reducing the host to a bare top-level domain.
            if (h.indexOf('.', dot + 1) < 0) return false
            h = h.substring(dot + 1)
        }
        return true
    }

    // Distinct hosts visited, persisted in the activity preferences.
    private val visited: MutableSet<String> by lazy {
        getPreferences(MODE_PRIVATE).getStringSet("hosts", emptySet())!!.toMutableSet()
    }
    private val cookieCheck = Runnable {
        if (aiReady) aiWeb.evaluateJavascript("window.__cookiesMaybeChanged && window.__cookiesMaybeChanged()", null)
    }
    private var nextId = 1L
    private val voice = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { text ->
            aiWeb.evaluateJavascript("window.__voiceText && window.__voiceText(${JSONObject.quote(text)})", null)
        }
    }
    var fileCallback: ValueCallback<Array<Uri>>? = null
    val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        fileCallback = null
    }
    private lateinit var pageJs: String
    private lateinit var feedbackJs: String
    private lateinit var autofillJs: String
    private lateinit var translateJs: String
    private val feedbackArmed = mutableSetOf<Long>()
    private var bookmarkedNow by mutableStateOf(false)

    val tab: Tab
        get() = tabs[current.coerceIn(0, tabs.lastIndex)]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WebView.setWebContentsDebuggingEnabled(true)
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        pageJs = assets.open("ext/page.js").bufferedReader().readText()
        // Autofill, consent and no-autoplay scripts are injected together, separated by "\n;".
        autofillJs = listOf(
            assets.open("ext/autofill.js").bufferedReader().readText(),
            assets.open("ext/consent.js").bufferedReader().readText(),
            assets.open("ext/noautoplay.js").bufferedReader().readText(),
        ).joinToString("\n;")
        feedbackJs = assets.open("ext/feedback.js").bufferedReader().readText()
        translateJs = assets.open("ext/translate.js").bufferedReader().readText()
        aiWeb = makeAiWeb()
        live = WeakReference(this)

        val saved = getPreferences(MODE_PRIVATE).getString("tabs", null)
        val urls = saved?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
        if (urls.isEmpty()) {
            // No restored tabs → open the built-in new tab page.
            newTab("https://appassets.androidplatform.net/assets/ext/newtab.html", restored = false)
        } else {
            urls.forEach { newTab(it, restored = true) }
        }
        // Open a link the app was launched with, unless it is a pairing link.
        intent?.dataString?.let { if (!pairLink(it)) newTab(it, restored = false) }
        // Tell the user once when the app has been updated since the last launch.
        val cur = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        val prefs = getPreferences(MODE_PRIVATE)
        val last = prefs.getString("version", null)
        if (last != null && last != cur) {
            Toast.makeText(this, "Вектор обновлён до $cur", Toast.LENGTH_LONG).show()
        }
        prefs.edit().putString("version", cur).apply()

        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let { url -> if (!pairLink(url)) newTab(url, restored = false); showTabs = false }
    }

    // Save cookies, the open tabs and the visited hosts when the app goes to the background.
    override fun onPause() {
        super.onPause()
        // Let the AI WebView know cookies may have changed.
        cookieCheck.run()
        CookieManager.getInstance().flush()
        // Persist the user's open tabs so the next launch restores them.
        getPreferences(MODE_PRIVATE).edit()
            .putString("tabs", tabs.joinToString("\n") {
                it.web.url ?: "https://appassets.androidplatform.net/assets/ext/newtab.html"
            })
            .putStringSet("hosts", visited)
            .apply()
    }

    // On return, ask the AI WebView to sync and re-read the adblock setting.
    override fun onResume() {
        super.onResume()
        appUpdater.resume()
        if (aiReady) aiWeb.evaluateJavascript("window.__syncNow && window.__syncNow()", null)
        // Keep the blocking toggle in sync with the settings page without restart.
        if (aiReady) aiWeb.evaluateJavascript("(JSON.parse(localStorage.getItem('vector:settings')||'{}').adblock)!==false") {
            adblockOn = it != "false"
        }
    }

    /** Opens [url] outside the in-app WebView via the shared openExternal helper. */
    private fun openExternal(view: WebView, url: String) {
        ru.ralbevel.browser.openExternal(this, view, url)
    }

    /**
     * A Vector share link (…/pair#enc). Route it to the in-app settings page as a
     * sync pairing (cmd sync-join) instead of a plain navigation.
     * Returns true if it was consumed.
     */
    private fun pairLink(url: String): Boolean {
        val u = android.net.Uri.parse(url)
        if (u.path != "/pair" || u.fragment.isNullOrEmpty()) return false
        val h = u.host ?: return false
        if (h != "share.host.example" && !h.startsWith("vector.")) return false
        val from = tabs.getOrNull(current)
        aiCmd(JSONObject().put("cmd", "sync-join").put("link", url).toString(), null) {
            if (from != null && tabs.contains(from)) {
                from.web.loadUrl("https://appassets.androidplatform.net/assets/ext/settings.html#sync")
            } else {
                newTab("https://appassets.androidplatform.net/assets/ext/settings.html#sync", restored = false)
            }
        }
        return true
    }

}
