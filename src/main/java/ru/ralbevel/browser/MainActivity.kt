/*
 * Holds shared constants: the new-tab page address, the bundled-asset prefix, and a page script
 * that decides whether a page is foreign. Below them, MainActivity: the browser's one activity,
 * with its tabs of WebViews, its Compose screen and the assistant panel's bridges.
 */
package ru.ralbevel.browser

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.drawToBitmap
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

const val NEWTAB = "https://appassets.androidplatform.net/assets/ext/newtab.html"
const val ASSETS = "https://appassets.androidplatform.net/assets/ext/"

/**
 * The script takes at most 3000 characters of body text. Above 40 letters, 10 Cyrillic out of 100
 * gives 0.1 < 0.2, which means foreign. Otherwise the lang prefix decides: empty means not
 * foreign.
 */
const val DETECT_LANG = "(() => { const s = (document.body && document.body.innerText || '').slice(0, 3000);\n" +
    "  const lang = (document.documentElement.lang || '').slice(0, 2).toLowerCase();\n" +
    "  const cyr = (s.match(/[\\u0400-\\u04ff]/g) || []).length, all = (s.match(/\\p{L}/gu) || []).length;\n" +
    "  return all > 40 ? cyr / all < 0.2 : !!lang && !['ru', 'uk', 'be'].includes(lang); })()"

class MainActivity : ComponentActivity() {

    companion object {
        /** Живая Activity. */
        @Volatile
        var live: WeakReference<MainActivity>? = null

        /*
         * Companion helpers run find-in-page on the activity's current tab, stepping through or clearing
         * matches, and draw the find bar's input with a placeholder hint.
         */
        /**
         * Both steppers differ only in the flag passed to findNext.
         */
        private fun findPrevious(activity: MainActivity) = activity.tab.web.findNext(false)
        private fun findNext(activity: MainActivity) = activity.tab.web.findNext(true)
        /**
         * Clears the finding flag, then the tab's match highlights.
         */
        private fun closeFind(activity: MainActivity) {
            activity.finding = false
            activity.tab.web.clearMatches()
        }

        /** Find bar input decoration: shows a hint while the query is empty, then the field itself. */
        @Composable
        fun findBarBox(colors: VectorColors, state: MutableState<String>, inner: @Composable () -> Unit) {
            Box(contentAlignment = Alignment.TopStart) {
                // The hint shows only while the query is empty; inner draws after it, so the field
                // sits on top.
                if (state.value.isEmpty())
                    Text("Найти на странице", color = colors.text2, fontSize = 15.sp)
                inner()
            }
        }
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
    internal var findCount by mutableStateOf("")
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
        pageJs = assets.open("ext/page.js").bufferedReader().use { it.readText() }
        // Autofill, consent and no-autoplay scripts are injected together, separated by "\n;".
        autofillJs = listOf(
            assets.open("ext/autofill.js").bufferedReader().use { it.readText() },
            assets.open("ext/consent.js").bufferedReader().use { it.readText() },
            assets.open("ext/noautoplay.js").bufferedReader().use { it.readText() },
        ).joinToString("\n;")
        feedbackJs = assets.open("ext/feedback.js").bufferedReader().use { it.readText() }
        translateJs = assets.open("ext/translate.js").bufferedReader().use { it.readText() }
        aiWeb = makeAiWeb()
        live = WeakReference(this)

        val saved = getPreferences(MODE_PRIVATE).getString("tabs", null)
        val urls = saved?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
        if (urls.isEmpty()) {
            // No restored tabs → open the built-in new tab page.
            newTab(NEWTAB, restored = false)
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
                it.web.url ?: NEWTAB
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
        val u = Uri.parse(url)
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

    /**
     * Runs a `cmd` from a site; the result goes back to the site.
     */
    fun siteCmd(json: String, host: String, cb: (String) -> Unit) = aiCmd(json, host, cb)

    /** Runs a command in the AI page; the result comes back via JS callback. */
    private fun aiCmd(json: String, site: String?, cb: (String) -> Unit) {
        val run: () -> Unit = {
            val id = UUID.randomUUID().toString()
            cmdPending[id] = cb
            aiWeb.evaluateJavascript(
                "window.__cmd(" + JSONObject.quote(id) + ", " +
                    JSONObject.quote(json) + ", " +
                    (site?.let { JSONObject.quote(it) } ?: "null") + ")", null
            )
        }
        if (aiReady) run() else aiQueue.add(run)
    }

    private fun ai(js: String, cb: ((String) -> Unit)? = null) {
        val run: () -> Unit = {
            aiWeb.evaluateJavascript(js) { cb?.invoke(it ?: "null") }
        }
        if (aiReady) run() else aiQueue.add(run)
    }

    private fun isWeb(url: String) =
        url.startsWith("http") &&
            !url.startsWith(ASSETS)

    /** Page visit — into AI memory (__visit). */
    internal fun visit(url: String, title: String) {
        if (!isWeb(url)) return
        ai("window.__visit && __visit(" + JSONObject.quote(url) + ", " + JSONObject.quote(title) + ")")
    }

    /** Open tabs — AI knows which sites are at hand (pages('@tabs')). */
    private fun tabsNow() {
        val arr = JSONArray()
        for (t in tabs) arr.put(JSONObject().put("url", t.url).put("title", t.title))
        ai(
            "window.__tabsNow && " +
                "__tabsNow(" + JSONObject.quote(arr.toString()) + ")"
        )
    }

    private fun newTab(url: String, restored: Boolean = false): Tab {
        val web = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // New tab = user action (we assign user-gesture). Restored
        // tab — only a click counts.
        val tab = Tab(nextId++, web).also { if (!restored) it.user() }
        web.setOnTouchListener { _, ev ->
            if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) tab.user()
            false
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = false
            // UA without the WebView markers.
            userAgentString = userAgentString
                .replace("; wv", "")
                .replace(Regex("Version/\\d+\\.\\d+ "), "")
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.addJavascriptInterface(PageBridge(tab), "VectorPage")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Ad blocking: subresources from blocked hosts get an empty response.
                if (!request.isForMainFrame &&
                    isBlocked(request.url.host)
                ) {
                    return WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        204,
                        "No Content",
                        emptyMap(),
                        ByteArrayInputStream(ByteArray(0))
                    )
                }
                // Everything else goes through the asset loader, which serves the bundled assets.
                return assetLoader.shouldInterceptRequest(request.url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                if (pairLink(url)) return true
                val scheme = request.url.scheme ?: return false
                if (scheme in listOf("http", "https", "about", "data", "blob", "javascript")) return false
                // Other schemes (intents, deep links) open externally only after
                // a user gesture or recent touch, never on automatic redirects.
                if (request.hasGesture() || tab.userRecent()) openExternal(view, request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                tab.loading = true; tab.url = url; tab.foreign = false; tab.translated = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                tab.loading = false
                tab.url = url
                tab.title = view.title ?: ""
                // Autofill script is injected into every web page.
                if (isWeb(url)) {
                    view.evaluateJavascript(autofillJs, null)
                    Uri.parse(url).host?.let { visited.add(it) }
                    main.removeCallbacks(cookieCheck)
                    main.postDelayed(cookieCheck, 1500)
                    // Page into AI memory.
                    visit(url, tab.title)
                    // Detect a foreign-language page (little Cyrillic text or a
                    // non-ru/uk/be lang attribute).
                    view.evaluateJavascript(DETECT_LANG) { tab.foreign = (it == "true") }
                }
                tabsNow()
                // Callbacks waiting for this page to load.
                val w = tab.waiters.toList(); tab.waiters.clear(); w.forEach { it() }
                if (tab === this@MainActivity.tab) tabChanged()
            }

        }
        web.webChromeClient = TabChromeClient(tab, this)
        // File downloads go to the system Downloads folder.
        web.setDownloadListener { dUrl, ua, cd, mime, _ ->
            runCatching {
                val req = DownloadManager.Request(Uri.parse(dUrl))
                    .setMimeType(mime)
                    .addRequestHeader("User-Agent", ua)
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    .setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS,
                        android.webkit.URLUtil.guessFileName(dUrl, cd, mime)
                    )
                (getSystemService(
                    Context.DOWNLOAD_SERVICE
                ) as DownloadManager).enqueue(req)
            }.onFailure { Toast.makeText(this, "Не удалось скачать файл", Toast.LENGTH_SHORT).show() }
        }
        web.loadUrl(url)
        tabs.add(tab)
        select(tabs.lastIndex)
        return tab
    }

    private fun select(i: Int) {
        // Capture a preview of the outgoing tab before switching.
        if (tabs.isNotEmpty()) capture(tab)
        current = i
        tabChanged()
    }

    internal fun closeTab(t: Tab) {
        val i = tabs.indexOf(t)
        tabs.remove(t); t.web.destroy()
        if (tabs.isEmpty()) newTab(NEWTAB)
        else current = if (current >= i) (current - 1).coerceAtLeast(0) else current
        tabsNow()
    }

    /** Closes every tab and opens a fresh new-tab page. */
    private fun closeAllTabs() {
        tabs.toList().forEach { it.web.destroy() }
        tabs.clear()
        current = 0
        newTab(NEWTAB)
        tabsNow()
        showTabs = false
    }

    /** Tab preview — the page drawn at 1/3 scale. */
    private fun capture(t: Tab) { runCatching {
            if (t.web.width > 0) {
                val b = t.web.drawToBitmap()
                t.thumb = Bitmap.createScaledBitmap(b, b.width / 3, b.height / 3, true).asImageBitmap()
            }
        } }

    /** Tells the AI page that the current tab changed. */
    internal fun tabChanged() {
        if (::aiWeb.isInitialized) aiWeb.evaluateJavascript("window.__tabChanged && window.__tabChanged()", null)
    }

    private fun go(input: String) {
        val s = input.trim()
        if (s.isEmpty()) return
        val isUrl = Regex("^\\w+://").containsMatchIn(s) || Regex("^[^\\s]+\\.[a-zа-я]{2,}(/|$)", RegexOption.IGNORE_CASE).containsMatchIn(s)
        tab.user()
        if (isUrl) {
            tab.web.loadUrl(if (s.contains("://")) s else "https://$s"); return
        }
        // Search — the selected engine from settings (in the AI page), default Yandex.
        aiWeb.evaluateJavascript("(JSON.parse(localStorage.getItem('vector:settings')||'{}').search)||''") { r ->
            val tpl = (r?.trim('"')?.takeIf { it.startsWith("http") }) ?: "https://yandex.ru/search/?text="
            tab.web.loadUrl(tpl + Uri.encode(s))
        }
    }

    /** Feedback — runs the feedback script on the current web page. */
    private fun startFeedback() {
        val t = tab
        if (!t.url.startsWith("http") || t.url.startsWith(ASSETS)) return
        feedbackArmed.add(t.id)
        t.web.evaluateJavascript(feedbackJs, null)
    }

    /** Screenshot of the visible page in the tab — base64 JPEG. */
    private fun webShot(web: WebView): String = runCatching {
        val scale = minOf(1f, 1080f / maxOf(1, web.width))  // cap width at 1080 px
        val bmp = Bitmap.createBitmap(
            maxOf(1, (web.width * scale).toInt()),
            maxOf(1, (web.height * scale).toInt()), Bitmap.Config.RGB_565)
        val canvas = android.graphics.Canvas(bmp)
        canvas.scale(scale, scale)
        canvas.translate(-web.scrollX.toFloat(), -web.scrollY.toFloat())
        web.draw(canvas)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrElse { "" }

    /** Toggles the page translation; `translated` follows the script's state. */
    private fun toggleTranslate(t: Tab = tab) {
        if (!isWeb(t.url)) return
        t.web.evaluateJavascript(
            // Promise bridge: texts go out via VectorPage.translate, answers come back through __vectorTrReply.
            "window.__vectorTrW = window.__vectorTrW || {};" +
                "window.__vectorTrSend = (texts) => new Promise((res) => { const id = Math.random().toString(36).slice(2); __vectorTrW[id] = res; VectorPage.translate(id, JSON.stringify(texts)); });" +
                "window.__vectorTrReply = (id, r) => { __vectorTrW[id] && __vectorTrW[id](r); delete __vectorTrW[id]; };\n;" +
                translateJs + "\n;!!(window.__vectorTr && window.__vectorTr.on)"
        ) { t.translated = (it == "true") }
    }

    /* ── перевод страницы через gtx-эндпоинт ── */

    /** Переводит массив строк пачками (по ≤ ~4500 симв. за запрос), тайм-ауты 10с/20с. */
    private fun translateTexts(texts: JSONArray): JSONArray {
        val src = (0 until min(texts.length(), 300)).map { texts.optString(it).take(2000) }
        val out = arrayOfNulls<String>(src.size)
        var i = 0
        while (i < src.size) {
            val batch = mutableListOf<Int>(); var size = 0
            while (i < src.size && (batch.isEmpty() || size + src[i].length <= 4500 && batch.size < 100)) {
                batch.add(i); size += src[i].length; i++
            }
            runCatching {
                val url = URL("https://translate.googleapis.com/translate_a/t?client=gtx&sl=auto&tl=ru")
                val c = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 10000; readTimeout = 20000
                    setRequestProperty("content-type", "application/x-www-form-urlencoded")
                }
                c.outputStream.use { it.write(batch.joinToString("&") { j -> "q=" + java.net.URLEncoder.encode(src[j], "UTF-8") }.toByteArray()) }
                val j = JSONArray(c.inputStream.bufferedReader().readText())
                val arr = if (batch.size == 1 && j.opt(0) is String) JSONArray().put(j) else j
                batch.forEachIndexed { n, idx -> out[idx] = when (val v = arr.opt(n)) { is JSONArray -> v.optString(0); is String -> v; else -> null } }
            }
        }
        return JSONArray().also { for (k in out.indices) it.put(out[k] ?: JSONObject.NULL) }
    }

    /* ── закладки ── */

    private fun checkBookmark() {
        val url = tab.url
        if (!isWeb(url)) { bookmarkedNow = false; return }
        ai("window.__isBm && __isBm(" + JSONObject.quote(url) + ")") { bookmarkedNow = (it == "true") }
    }

    private fun toggleBookmark() {
        val t = tab
        if (!isWeb(t.url)) return
        ai("window.__toggleBm && __toggleBm(" + JSONObject.quote(t.url) + ", " + JSONObject.quote(t.title) + ")") {
            bookmarkedNow = (it == "true")
            Toast.makeText(this, if (bookmarkedNow) "Добавлено в закладки" else "Закладка удалена", Toast.LENGTH_SHORT).show()
        }
    }

    /** Открыть внутреннюю страницу (история/закладки/загрузки) во вкладке. */
    private fun openLibrary(page: String) {
        val libUrl = "https://appassets.androidplatform.net/assets/ext/library.html#$page"
        val t = tab
        if (t.url.startsWith("https://appassets.androidplatform.net/assets/ext/library.html")) t.web.loadUrl(libUrl) else newTab(libUrl)
    }

    /** Открыть системный менеджер загрузок (для скачанных файлов). */
    private fun openDownloads() { runCatching { startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)) } }

    /* ─── ИИ (WebView с panel.html) ─── */

    /** Создаёт WebView с ИИ-панелью; мост VectorApp — AppBridge. */
    private fun makeAiWeb(): WebView = WebView(this).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(AppBridge(), "VectorApp")
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)
        }
        loadUrl("https://appassets.androidplatform.net/assets/ext/panel.html")
    }

    /** Вызов функции управления страницей с ожиданием ответа. */
    private fun pageCall(t: Tab, method: String, args: JSONArray, cb: (String) -> Unit) {
        val id = UUID.randomUUID().toString()
        pagePending[id] = cb
        val idJs = JSONObject.quote(id)
        t.web.evaluateJavascript(
            pageJs + "\n;(async () => { try { const r = await window.__vector." + method + "(..." + args +
                "); VectorPage.result(" + idJs + ", JSON.stringify(r ?? null)); } catch (e) { " +
                "VectorPage.result(" + idJs + ", JSON.stringify('ошибка: ' + e.message)); } })();", null
        )
        main.postDelayed({ pagePending.remove(id)?.invoke(JSONObject.quote("ошибка: страница не ответила")) }, 15000)
    }

    /** Ждёт завершения загрузки текущей страницы (однократно). */
    private fun waitLoad(t: Tab, cb: () -> Unit) {
        var done = false
        val f: () -> Unit = { if (!done) { done = true; cb() } }
        t.waiters.add(f)
        main.postDelayed({ f() }, 12000)
    }

    /** После действия: если началась загрузка — дождаться её, затем вызвать cb. */
    private fun afterAction(t: Tab, cb: () -> Unit) = main.postDelayed({
        if (t.loading) waitLoad(t, cb) else cb()
    }, 700)

    /** Выполняет инструмент ИИ; результат отдаёт в panel.html через __toolDone(id, json). */
    private fun runTool(callId: String, name: String, input: JSONObject) {
        val t = tab
        fun done(resultJson: String) = aiWeb.evaluateJavascript("window.__toolDone(" + JSONObject.quote(callId) + ", " + resultJson + ")", null)
        fun str(s: String) = done(JSONObject.quote(s))

        when (name) {
            "read_page" -> pageCall(t, "read", JSONArray()) { done(it) }
            "click" -> pageCall(t, "click", JSONArray().put(input.optInt("id"))) { r ->
                afterAction(t) { done(r) }
            }
            "type" -> pageCall(t, "type", JSONArray().put(input.optInt("id")).put(input.optString("text")).put(input.optBoolean("submit"))) { r ->
                if (input.optBoolean("submit")) afterAction(t) { done(r) } else done(r)
            }
            "scroll" -> pageCall(t, "scroll", JSONArray().put(input.optString("direction", "down"))) { done(it) }
            "label" -> pageCall(t, "label", JSONArray().put(input.optInt("id"))) { done(it) }
            "navigate" -> {
                t.web.loadUrl(fixUrl(input.optString("url")))
                waitLoad(t) { str("открыто: " + t.web.url) }
            }
            "back" -> if (t.web.canGoBack()) { t.web.goBack(); waitLoad(t) { str("сейчас: " + t.web.url) } } else str("назад некуда")
            "list_tabs" -> str(tabs.mapIndexed { i, x -> "${i + 1}. ${x.title} — ${x.url}" }.joinToString("\n"))
            "run_js" -> t.web.evaluateJavascript(input.optString("code")) { str((it ?: "null").take(8000)) }
            "new_tab" -> { val nt = newTab(fixUrl(input.optString("url"))); waitLoad(nt) { str("новая вкладка: " + nt.web.url) } }
            else -> str("нет инструмента " + name)
        }
    }

    /** Добавляет https:// к адресу без схемы. */
    private fun fixUrl(s: String) = if (Regex("^\\w+:").containsMatchIn(s)) s else "https://$s"

    /*
     * Builds the browser's single Compose screen, picking a light or dark palette from the system
     * setting. Activity-level state decides what is drawn: the overlay flags, the current tab and a
     * pending update version. The tab switcher replaces the page UI entirely. Otherwise the current
     * tab's WebView fills a column that ends with the find bar or the bottom bar. The menu and AI
     * sheets are drawn last, so they sit above everything else.
     */

    @Composable
    private fun App() {
        val dark = isSystemInDarkTheme()
        val colors = if (dark) DarkColors else LightColors

        // Back closes the topmost overlay first, then navigates the page history.
        BackHandler {
            when {
                showAi -> showAi = false
                showMenu -> showMenu = false
                // Leaving find mode also clears the match highlights left in the page.
                finding -> { finding = false; tab.web.clearMatches() }
                showTabs -> showTabs = false
                tab.web.canGoBack() -> tab.web.goBack()
                else -> moveTaskToBack(true)
            }
        }

        Box(Modifier.fillMaxSize().background(colors.bg)) {
            if (showTabs) {
                TabsScreen(colors)
            } else {
                // По центру — только контент страницы. Прогресс-бар — под статус-баром.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .statusBarsPadding(),
                    ) {
                        val tab = this@MainActivity.tab
                        // Keying on the tab id discards the old AndroidView when the tab changes,
                        // so the factory runs again with the new tab's WebView.
                        key(tab.id) {
                            AndroidView(
                                factory = {
                                    tab.web.also { wv ->
                                        (wv.parent as? ViewGroup)?.removeView(wv)
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        // The bar's width follows progress, so 40 gives 40% of the width; it
                        // disappears at 100 or once loading stops.
                        if (tab.loading && tab.progress < 100) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(tab.progress / 100f)
                                    .height(2.dp)
                                    .background(colors.accent),
                            )
                        }
                    }
                    // The update banner appears only while updateVersion is non-null.
                    updateVersion?.let { UpdateBanner(colors, it) }
                    if (finding) FindBar(colors) else BottomBar(colors)
                }
            }

            // These sheets come after the column inside the Box, so they draw on top of it.
            if (showMenu) MenuSheet(colors)
            if (showAi) AiSheet(colors)
        }
    }

    /*
     * Draws the browser's bottom panel in Compose: a suggestion list, a URL bar, and a row of
     * navigation keys below it. The panel reads the current tab from tab and keeps its editing
     * flag and field text in remembered state. Typing while editing starts a script call that fills
     * the suggestion list. The flag switches the URL bar between a text field and a static host or
     * search label, and hides the bottom key row while the field is open.
     */

    @Composable
    private fun BottomBar(c: VectorColors) {
        // This state is created with remember, not rememberSaveable, so editing mode and typed
        // text are lost when the activity is recreated.
        val editingState = remember { mutableStateOf(false) }
        val textState = remember { mutableStateOf(TextFieldValue("")) }
        val focusRequester = remember { FocusRequester() }
        val tab = this@MainActivity.tab
        // Pages under this asset prefix count as the home page; for them the idle URL bar shows
        // the search placeholder instead of a host.
        val isHome = tab.url.startsWith(ASSETS)

        var suggestions by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
        val query = textState.value.text
        // Keyed on both the text and the editing flag, so each keystroke or mode change cancels
        // the previous run and starts a new one; leaving edit mode or clearing the field empties
        // the list without any script call.
        LaunchedEffect(query, editingState.value) {
            val q = textState.value.text.trim()
            if (!editingState.value || q.isEmpty()) {
                suggestions = emptyList()
            } else {
                // JSONObject.quote turns q into a quoted, escaped string literal for the script,
                // and the script yields '[]' when __suggest is absent. The callback treats s as a
                // JSON-encoded string whose content is array text: "\"[{...}]\"" unwraps to
                // "[{...}]" and is then parsed. Any parse or cast failure inside runCatching
                // leaves an empty array.
                ai("window.__suggest ? __suggest(${JSONObject.quote(q)}) : '[]'") { s ->
                    val arr = runCatching { JSONArray(JSONTokener(s).nextValue() as String) }.getOrNull() ?: JSONArray()
                    // Each array element is read as a JSON object, in order, to make the displayed
                    // list.
                    suggestions = (0 until arr.length()).map { arr.getJSONObject(it) }
                }
            }
        }

        Column(Modifier.fillMaxWidth().background(c.surface), verticalArrangement = Arrangement.Top) {
            // Подсказки — прямо над адресной строкой
            if (editingState.value && suggestions.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.Top) {
                    suggestions.forEach { s ->
                        val url = s.optString("url")
                        val kind = s.optString("kind")
                        val title = s.optString("title")
                        // The click lambda is cached per url and kind, so it is rebuilt only when
                        // the suggestion in that slot changes.
                        val onSuggestionClick = remember(url, kind) {
                            { submitSuggestion(this@MainActivity, kind, url, editingState) }
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(role = Role.Button, onClick = onSuggestionClick)
                                .semantics(mergeDescendants = false) { setOpenDescription(title, url) }
                                .padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Any kind other than tab, bm or remote, including an empty one, gets
                            // the clock icon.
                            val ico = when (kind) {
                                "tab" -> Icons.tab; "bm" -> Icons.star; "remote" -> Icons.devices; else -> Icons.clock
                            }
                            Icon(ico, null, Modifier.size(18.dp), tint = c.text2)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                Text(title, color = c.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Only open-tab and remote suggestions get a prefix before the
                                // host; other kinds show the bare host.
                                val tag = when (kind) {
                                    "tab" -> "Открыта · "; "remote" -> "На другом устройстве · "; else -> ""
                                }
                                Text(tag + (Uri.parse(url).host?.removePrefix("www.") ?: url), color = c.text2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }

            // Тонкая линия-разделитель выдвинутой части панели
            HorizontalDivider(color = c.line, thickness = 1.dp)

            // Адресная строка и нижний «пульт» — в одной колонке
            val pillShape = RoundedCornerShape(24.dp)
            // navigationBarsPadding keeps the URL bar and keys above the system navigation bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 12.dp, end = 12.dp, top = 10.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // --- URL bar ---
                val urlBarModifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(pillShape)
                    .background(c.surface2)
                // The bar is clickable only while not editing, so taps during typing reach the
                // text field rather than restarting edit mode.
                val editingModifier = if (!editingState.value) Modifier.clickable(role = Role.Button, onClick = remember(isHome, tab) { { beginEditing(isHome, tab, textState, editingState) } }).semantics(mergeDescendants = false) { searchDescription(isHome) } else Modifier
                Row(
                    urlBarModifier.then(editingModifier).padding(start = 16.dp, end = 2.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (editingState.value) {
                        // Keyed on Unit, this effect runs once each time the editing branch enters
                        // composition and passes the focus requester to requestBottomBarFocus.
                        LaunchedEffect(Unit) { requestBottomBarFocus(focusRequester) }
                        // ImeAction.Go puts a Go key on the keyboard, and pressing it calls
                        // onSearchAction with the current text and the editing flag.
                        BasicTextField(
                            value = textState.value,
                            onValueChange = remember { { newValue: TextFieldValue -> onValueChange(textState, newValue) } },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onGo = { onSearchAction(this@MainActivity, textState, editingState, this) }),
                            textStyle = TextStyle(color = c.text, fontSize = 16.sp),
                            cursorBrush = SolidColor(c.accentText),
                            modifier = Modifier.weight(1f).focusRequester(focusRequester),
                            decorationBox = { inner -> placeholderBox(c, textState, inner) },
                        )
                        // Круглая кнопка с буквой «G»
                        Box(Modifier.size(44.dp).clip(RoundedCornerShape(50)).clickable(role = Role.Button, onClick = remember { { searchGoogle(this@MainActivity, textState, editingState) } }).semantics(mergeDescendants = false) { googleAiDescription() }, contentAlignment = Alignment.Center) {
                            // An inner 36 dp circle in the surface colour sits inside the 44 dp
                            // touch target, so the hit area is larger than the visible button.
                            Box(Modifier.size(36.dp).background(c.surface, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
                                Text("G", color = c.accentText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // The close button passes only the editing flag to closeSearch; the
                        // typed text is not passed.
                        IconBtn(Icons.close, "Отмена", c.icon, 44, onClick = remember { { closeSearch(editingState) } })
                    } else if (isHome) {
                        // In the idle home state the bar shows a search icon and a grey
                        // placeholder instead of a host.
                        Icon(Icons.search, null, Modifier.size(20.dp), tint = c.text2)
                        Spacer(Modifier.width(10.dp))
                        Text("Поиск или адрес", Modifier.weight(1f), color = c.text2, fontSize = 16.sp, maxLines = 1)
                    } else {
                        // The lock icon is shown only for https URLs.
                        if (tab.url.startsWith("https://")) Icon(Icons.lock, null, Modifier.size(14.dp), tint = c.text2)
                        // The title shows the same www-stripped host as the suggestions, centred,
                        // with the raw url as the fallback.
                        Text(Uri.parse(tab.url).host?.removePrefix("www.") ?: tab.url, Modifier.weight(1f), color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The translate button appears when the page is foreign or already
                        // translated. Its accent tint and "show original" label mark the
                        // translated state.
                        if (tab.foreign || tab.translated) {
                            IconBtn(Icons.translate, if (tab.translated) "Показать оригинал" else "Перевести на русский", if (tab.translated) c.accentText else c.icon, 44, onClick = remember(tab) { { translateTab(this@MainActivity, tab) } })
                        }
                        // rippleR 36 keeps the reload button's ripple smaller than its 44 dp target.
                        IconBtn(Icons.reload, "Обновить страницу", c.icon, 44, rippleR = 36, onClick = remember(tab) { { reloadTab(tab) } })
                    }
                }

                // --- Нижний «пульт» — сразу под адресной строкой ---
                if (!editingState.value) {
                    // The key row is composed only while not editing, so the keyboard and
                    // suggestions get the space during input.
                    Row(
                        Modifier.fillMaxWidth().height(64.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // These flags are recomputed only when the tab, its url or its loading
                        // flag change. Other changes to tab.web history are not picked up until
                        // one of those keys changes.
                        val (canGoBack, canGoForward) = remember(tab, tab.url, tab.loading) { tab.web.canGoBack() to tab.web.canGoForward() }
                        // PultKey receives the enabled flag, so Back follows canGoBack.
                        PultKey(c, "Назад", enabled = canGoBack, onClick = remember(tab) { { goBackTab(tab) } }) { backIcon(c) }
                        PultKey(c, "Вперёд", enabled = canGoForward, onClick = remember(tab) { { goForwardTab(tab) } }) { forwardIcon(c) }
                        // The logo key takes the remaining width and is raised 14 dp, so its
                        // circle sits above the row's line.
                        Box(
                            Modifier
                                .weight(1f)
                                .offset(y = (-14).dp)
                                .height(56.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .clickable(role = Role.Button, onClick = remember { { showAi(this@MainActivity) } })
                                .semantics(mergeDescendants = false) { assistantDescription() },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The 5 dp border in the surface colour outlines the accent circle
                            // against the panel.
                            Box(
                                Modifier.size(56.dp).background(c.accent, CircleShape).border(5.dp, c.surface, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.mark, null, Modifier.size(26.dp), tint = c.onAccent)
                            }
                        }
                        // The second label embeds tabs.size, so the count updates whenever the
                        // snapshot list changes.
                        PultKey(c, "Вкладки", "Вкладки: ${tabs.size}", onClick = remember { { captureAndShowTabs(this@MainActivity) } }) { BadgeContent(c) }
                        PultKey(c, "Меню", onClick = remember { { openMenu() } }) { MenuIcon(c) }
                    }
                }
            }
        }
    }

    /*
     * Helpers behind the browser's address bar and toolbar, run by composables that own the Compose
     * state and pass it in. A Boolean state marks whether the address field is in search mode, and a
     * TextFieldValue state holds the field's text and selection. Starting an edit fills the field and
     * turns search mode on. A suggestion, the keyboard search action, the Google AI button or the
     * close action turns it off again. Toolbar actions go straight to the current tab's web view or to
     * activity methods.
     */

    private fun isSearching(state: MutableState<Boolean>) = state.value

    private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun fieldValue(state: MutableState<TextFieldValue>) = state.value

    private fun setFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
        state.value = value
    }

    private fun suggestions(state: MutableState<List<JSONObject>>) = state.value

    // A suggestion from an open tab switches to that tab; anything else loads in the current tab.
    private fun submitSuggestion(
        activity: MainActivity,
        source: String,
        url: String,
        state: MutableState<Boolean>,
    ) {
        setSearching(state, false)
        // indexOfFirst gives -1 when no tab has this URL, and with duplicate URLs the first
        // (lowest-index) tab wins.
        val tabIndex = activity.tabs.indexOfFirst { tab -> tab.url == url }
        // Both checks must pass, so a "tab" suggestion whose URL no longer matches any open tab
        // falls through and loads in the current tab.
        if (source == "tab" && tabIndex >= 0) activity.select(tabIndex)
        else {
            // user() is called on the current tab before loadUrl, the same order searchGoogle
            // uses.
            activity.tab.user()
            activity.tab.web.loadUrl(url)
        }
    }

    private fun SemanticsPropertyReceiver.setOpenDescription(
        text: String,
        fallback: String,
    ) {
        // ifBlank also treats whitespace-only text as missing, so a title of "  " is replaced by
        // the fallback.
        contentDescription = "Открыть: ${text.ifBlank { fallback }}"
    }

    // Starts editing the address field: empty when edit is set, otherwise the tab's URL fully selected.
    private fun beginEditing(
        edit: Boolean,
        tab: Tab,
        state: MutableState<TextFieldValue>,
        flag: MutableState<Boolean>,
    ) {
        // With edit false, the selection runs from 0 to the URL length, so the first keystroke
        // replaces the whole URL; a 19-character URL gives TextRange(0, 19).
        setFieldValue(
            state,
            TextFieldValue(
                if (edit) "" else tab.url,
                TextRange(0, if (edit) 0 else tab.url.length),
            ),
        )
        setSearching(flag, true)
    }

    private fun SemanticsPropertyReceiver.searchDescription(
        edit: Boolean,
    ) {
        contentDescription =
            if (edit) "Поиск или адрес"
            else "Изменить адрес"
    }

    private fun onValueChange(
        state: MutableState<TextFieldValue>,
        it: TextFieldValue,
    ) {
        setFieldValue(state, it)
    }

    private fun onSearchAction(
        activity: MainActivity,
        state: MutableState<TextFieldValue>,
        flag: MutableState<Boolean>,
        scope: KeyboardActionScope,
    ) {
        // The raw field text goes to go() untrimmed, and search mode is cleared only after that
        // call returns.
        activity.go(fieldValue(state).text)
        setSearching(flag, false)
    }

    // Shows a placeholder behind the text field while it is empty.
    @Composable
    private fun placeholderBox(
        colors: VectorColors,
        state: MutableState<TextFieldValue>,
        inner: @Composable () -> Unit,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn first, so the inner field sits on top of it. The check is
            // isEmpty, so a single space hides the placeholder.
            if (fieldValue(state).text.isEmpty()) Text(
                "Поиск или адрес",
                color = colors.text2,
                fontSize = 16.sp,
            )
            inner()
        }
    }

    // Sends the typed text to Google's AI search in the current tab.
    private fun searchGoogle(
        activity: MainActivity,
        state: MutableState<TextFieldValue>,
        flag: MutableState<Boolean>,
    ) {
        // Empty text does nothing and search mode stays on; whitespace-only text still triggers a
        // search.
        if (fieldValue(state).text.isNotEmpty()) {
            activity.tab.user()
            activity.tab.web.loadUrl(
                "https://www.google.com/search?udm=50&q=${Uri.encode(fieldValue(state).text)}"
            )
            setSearching(flag, false)
        }
    }

    private fun SemanticsPropertyReceiver.googleAiDescription() {
        contentDescription = "Google ИИ"
    }

    private fun closeSearch(flag: MutableState<Boolean>) {
        // The field text is kept, but beginEditing overwrites it on the next edit.
        setSearching(flag, false)
    }

    private fun translateTab(activity: MainActivity, tab: Tab) {
        activity.toggleTranslate(tab)
    }

    private fun reloadTab(tab: Tab) {
        tab.web.reload()
    }

    private fun goBackTab(tab: Tab) {
        tab.web.goBack()
    }

    @Composable
    private fun backIcon(colors: VectorColors) {
        Icon(Icons.back, null, Modifier.size(24.dp), tint = colors.icon)
    }

    private fun goForwardTab(tab: Tab) {
        tab.web.goForward()
    }

    @Composable
    private fun forwardIcon(colors: VectorColors) {
        Icon(Icons.forward, null, Modifier.size(24.dp), tint = colors.icon)
    }

    private fun showAi(activity: MainActivity) {
        activity.showAi = true
    }

    private fun SemanticsPropertyReceiver.assistantDescription() {
        contentDescription = "Помощник"
    }

    // Takes a snapshot of the current tab before opening the tab switcher.
    private fun captureAndShowTabs(activity: MainActivity) {
        activity.capture(activity.tab)
        activity.showTabs = true
    }

    /*
     * Composable pieces for the activity's bottom key bar, all drawn from the activity's own state.
     * The badge reads the tab list during composition, so it is redrawn whenever tabs are added or
     * removed. Keys must be placed inside a Row because each key claims an equal weight share there.
     */

    @Composable
    private fun BadgeContent(
        colors: VectorColors,
    ) {
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .border(1.8.dp, colors.icon, RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The count stays on one clipped line. Three digits, such as 100, may be cut off
                // at the 22 dp frame rather than wrapping.
                Text(
                    text = tabs.size.toString(),
                    color = colors.icon,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
        }
    }

    @Composable
    private fun MenuIcon(colors: VectorColors) {
        // With a null content description the icon is decorative, so accessibility text comes from
        // whatever wraps it.
        Icon(Icons.menu, null, Modifier.size(24.dp), tint = colors.icon)
    }

    // Weighted key with an icon above a one-line label; dimmed and not clickable when disabled.
    @Composable
    private fun RowScope.PultKey(
        colors: VectorColors,
        label: String,
        description: String = label,
        enabled: Boolean = true,
        onClick: () -> Unit,
        icon: @Composable () -> Unit,
    ) {
        // Clip comes before clickable so the press feedback stays inside the 16 dp rounded
        // corners. Alpha dims the icon and the label together. The semantics block sets
        // description as the key's spoken text, and description defaults to label.
        Column(
            Modifier
                .weight(1f)
                .height(56.dp)
                .alpha(if (enabled) 1f else 0.4f)
                .clip(RoundedCornerShape(16.dp))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = description },
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            icon()
            Text(
                label,
                color = colors.text2,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }

    /**
     * Sets showMenu to true, which shows the menu sheet.
     */
    private fun openMenu() { showMenu = true }

    /*
     * Draws an update banner row and a round icon button for the activity's Compose UI. The banner
     * reads the activity's updating flag to pick its wording and calls startUpdate when tapped. Its
     * close control is an IconBtn that clears updateVersion.
     */

    // ─────────────────────────────────────────────────────────────────────────
    // UI components
    // ─────────────────────────────────────────────────────────────────────────

    @Composable
    private fun UpdateBanner(c: VectorColors, version: String) {
        // The whole row is the tap target, so a tap anywhere outside the close button calls
        // startUpdate with the shown version. Padding comes after clickable, so the tappable area
        // and ripple cover the padded edges too.
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.accentSoft)
                .clickable { startUpdate(version) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the message all the width left after the action label, spacer and
            // close button, which keeps those at the end of the row.
            Text(
                if (updating) "Скачиваю Вектор $version…"
                else          "Вышел Вектор $version",
                Modifier.weight(1f), color = c.text, fontSize = 14.sp,
            )
            // The action label shows only while no download is running. During a download the
            // message itself switches to the downloading wording instead.
            if (!updating) {
                Text("Обновить", color = c.accentText, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(8.dp))
            // Size 32 with rippleR left at its default takes the plain clickable branch of
            // IconBtn.
            IconBtn(Icons.close, "Скрыть", c.text2, 32) { updateVersion = null }
        }
    }

    @Composable
    private fun IconBtn(
        icon: ImageVector, cd: String, tint: Color, size: Int, rippleR: Int = size,
        onClick: () -> Unit,
    ) {
        // Clipping to CircleShape before clickable keeps the ripple inside a circle of the box
        // size. For example, with size 48 and rippleR 24 the touch target stays 48dp wide while
        // the ripple radius is 12dp.
        Box(
            Modifier
                .size(size.dp)
                .clip(CircleShape)
                .then(
                    // A differing visual size gets a ripple sized to it instead of the touch target
                    if (rippleR == size) Modifier.clickable(onClick = onClick)
                    else Modifier.clickable(
                        indication        = ripple(radius = (rippleR / 2f).dp),
                        interactionSource = null,
                        onClick           = onClick,
                    )
                )
                .semantics { contentDescription = cd },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is always 20dp whatever size is. Its own description is null because the
            // Box semantics already carry cd.
            Icon(icon, null, Modifier.size(20.dp), tint = tint)
        }
    }

    /*
     * Draws the browser's find-in-page bar in Compose. Every keystroke in the field searches the
     * current tab's web view, and a counter beside the field shows findCount. The arrow buttons step
     * through the matches, and the close button leaves find mode
     * and clears their highlighting.
     */

    // Find-in-page bar: search field, match count and previous, next and close buttons.
    @Composable
    private fun FindBar(c: VectorColors) {
        // The query is kept with remember, so it survives recomposition but starts empty each time
        // the bar enters composition.
        val queryState = remember { mutableStateOf("") }
        var query by queryState
        val fr = remember { FocusRequester() }
        // Keyed on Unit, this runs once when the bar appears. Effects run after composition, so
        // the requester is already attached to the field below and focus lands there at once;
        // requestFindBarFocus also installs the find listener behind findCount.
        LaunchedEffect(Unit) {
            requestFindBarFocus(fr, this@MainActivity)
        }
        Column(
            Modifier.fillMaxWidth().background(c.toolbar)
        ) {
            HorizontalDivider(thickness = 1.dp, color = c.line)
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().height(64.dp).padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(24.dp)).background(c.surface2)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BasicTextField(
                        value = query,
                        onValueChange = { q -> query = q; tab.web.findAllAsync(q) },
                        textStyle = TextStyle(c.text, 15.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(c.accentText),
                        modifier = Modifier.weight(1f).focusRequester(fr),
                        decorationBox = { inner -> findBarBox(c, queryState, inner) }
                    )
                    // An empty query shows an empty string here instead of findCount.
                    Text(if (query.isEmpty()) "" else findCount, color = c.text2, fontSize = 13.sp)
                }
                // Passing false steps backward to the previous match, and true on the next line
                // steps forward.
                IconBtn(Icons.up, "Предыдущее", c.icon, 44) { findPrevious(this@MainActivity) }
                IconBtn(Icons.down, "Следующее", c.icon, 44) { findNext(this@MainActivity) }
                // Leaves find mode and clears the highlighted matches.
                IconBtn(Icons.close, "Закрыть поиск", c.icon, 44) { closeFind(this@MainActivity) }
            }
        }
    }

    /*
     * Draws a tab overview screen with Jetpack Compose: a two-column grid of tab cards, a header with
     * the open-tab count, a footer hint, and a bottom button that asks for confirmation before closing
     * every tab. The tabs live in a snapshot state list owned by the activity, so changing the list
     * recomposes both the grid and the count. TabsScreen builds the layout and owns the dialog flag.
     * tabsGrid fills the grid and sends each card's select and close actions back to activity methods
     * by list position.
     */

    @Composable
    private fun TabsScreen(colors: VectorColors) {
        // Whether the "close all tabs" confirmation dialog is shown
        var confirmCloseAll by remember { mutableStateOf(false) }

        // The dialog exists only while the flag is true; back or an outside tap runs
        // onDismissRequest and clears it, and only the confirm button calls closeAllTabs.
        if (confirmCloseAll) {
            AlertDialog(
                onDismissRequest = { confirmCloseAll = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmCloseAll = false
                            closeAllTabs()
                        },
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            // The description is set explicitly and repeats the visible label, so
                            // accessibility services announce the same text that is shown.
                            contentDescription = "Закрыть все"
                        },
                    ) {
                        Text("Закрыть все", color = colors.accentText)
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { confirmCloseAll = false },
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            contentDescription = "Отмена"
                        },
                    ) {
                        Text("Отмена", color = colors.text2)
                    }
                },
                title = { Text("Закрыть все вкладки?") },
                containerColor = colors.surface,
                titleContentColor = colors.text,
                textContentColor = colors.text2,
            )
        }

        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // weight(1f) gives the grid all height left after the Row, which keeps the close-all
            // button pinned to the bottom edge.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                tabsGrid(this@MainActivity, colors)
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(colors.surface),
            ) {
                HorizontalDivider(thickness = 1.dp, color = colors.line)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .height(64.dp)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The two weight(1f) side boxes split the leftover width equally, so the
                    // new-tab pill stays centred between close-all and done.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // This button only raises the confirmation flag; the tabs are closed from the
                        // dialog's confirm action.
                        TextButton(
                            onClick = { confirmCloseAll = true },
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .semantics(mergeDescendants = false) {
                                    contentDescription = "Закрыть все"
                                },
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) {
                            CloseAllLabel(colors)
                        }
                    }
                    val newTabLabel = "＋ Новая вкладка"
                    // Modifier order matters here. clip comes before background so the fill is
                    // rounded. clickable follows them, so the whole pill is the touch target.
                    // padding comes last, so the horizontal space is added inside the clickable
                    // area.
                    val newTabModifier = Modifier
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(colors.accent)
                        .clickable(role = Role.Button) { openNewTab(this@MainActivity) }
                        .semantics { setNewTabDescription(this) }
                        .padding(horizontal = 12.dp)
                    Box(
                        modifier = newTabModifier,
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            newTabLabel,
                            color = colors.onAccent,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        TextButton(
                            onClick = { hideTabs(this@MainActivity) },
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .semantics { setDoneDescription(this) },
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) {
                            DoneLabel(colors)
                        }
                    }
                }
            }
        }
    }

    /**
     * Header and footer use GridItemSpan(2) so each fills a whole row of the two-column grid
     * rather than one cell.
     */
    private fun LazyGridScope.tabsGrid(activity: MainActivity, colors: VectorColors) {
        item(
            span = { GridItemSpan(2) },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Вкладки",
                    color = colors.text,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Reads tabs.size during composition, so with three tabs it shows "3 открыто" and
                // updates when the list changes.
                Text(
                    text = "${activity.tabs.size} открыто",
                    color = colors.text2,
                    fontSize = 14.sp,
                )
            }
        }
        // Keying by tab.id ties each card's composition state to its tab rather than its slot, so
        // ids must be unique, because a lazy grid rejects duplicate keys. Each card is a
        // TabGridItem: a swipe either way closes its tab.
        items(
            activity.tabs.size,
            key = TabKeyFunction({ _, tab -> tab.id }, activity.tabs),
            span = TabSpanFunction({ _, _ -> GridItemSpan(1) }, activity.tabs),
            contentType = TabContentTypeFunction(activity.tabs),
        ) { index ->
            TabGridItem(activity.tabs, activity, colors, index)
        }
        item(
            span = { GridItemSpan(2) },
        ) {
            // Centered across both columns with a small top gap under the last row of cards.
            Text(
                text = "Смахните карточку в сторону, чтобы закрыть",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                color = colors.text2,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    /*
     * Provides pieces of a tab-switcher screen: text labels for its close-all and done buttons,
     * accessibility descriptions for its new-tab and done controls, and actions that open a home tab
     * or set showTabs = false on the activity passed in.
     */

    @Composable
    private fun RowScope.CloseAllLabel(colors: VectorColors) {
        Text("Закрыть все", color = colors.text2, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    /**
     * Calls newTab with NEWTAB first, then showTabs = false, so the tab list is hidden only
     * after the new tab has been requested.
     */
    private fun openNewTab(activity: MainActivity) {
        activity.newTab(NEWTAB)
        activity.showTabs = false
    }

    /**
     * Gives the new-tab control its screen-reader label.
     */
    private fun setNewTabDescription(sem: SemanticsPropertyReceiver) {
        sem.contentDescription = "Новая вкладка"
    }

    private fun hideTabs(activity: MainActivity) {  activity.showTabs = false }

    private fun setDoneDescription(sem: SemanticsPropertyReceiver) {
        sem.contentDescription = "Готово"
    }

    @Composable
    private fun RowScope.DoneLabel(colors: VectorColors) {
        Text("Готово", color = colors.accentText, fontSize = 14.sp)
    }

    /*
     * Renders one browser tab as a tappable card: a header row with the page letter, the title and a
     * close button, then a 170 dp preview area. Tapping the card passes its index to switchTab, and
     * the close button passes the tab object itself to closeTab. The accent border is drawn only while
     * the card's index equals current, so the highlight follows current on every recomposition.
     */

    // Draws one tab card with its header row, its thumbnail or placeholder bars, and its close button.
    @Composable internal fun TabCard(colors: VectorColors, index: Int, tab: Tab) {
        val shape = RoundedCornerShape(20.dp)
        // A blank title falls back to the new-tab label when the URL lies under the app's bundled
        // assets ext path; any other blank-titled tab shows its raw URL instead.
        val title = tab.title.ifBlank {
            if (tab.url.startsWith(ASSETS)) "Новая вкладка" else tab.url
        }
        // Clipping comes first so the background is cut to the rounded shape. The semantics label
        // reuses the same resolved title that the header row shows.
        Column(
            Modifier
                .clip(shape)
                .background(colors.surface)
                .then(if (index == current) Modifier.border(2.dp, colors.accent, shape) else Modifier)
                .clickable(role = Role.Button) { switchTab(this@MainActivity, index) }
                .semantics { setOpenTabDescription(title, this) }
        ) {
            // строка-заголовок: буква страницы, название и кнопка закрытия
            Row(
                Modifier.height(48.dp).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                PageLetter(colors, index, title, 18, 5, 10)
                // With weight(1f) the title takes only the space left between the letter and the
                // close button, so a long title is cut to one ellipsized line instead of pushing
                // the button off the card.
                Text(
                    title, Modifier.weight(1f), color = colors.text, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                IconBtn(Icons.close, "Закрыть вкладку", colors.text2, 44, 36) {
                    closeTabFromCard(this@MainActivity, tab)
                }
            }
            // превью во всю ширину карточки, когда страница уже открывалась.
            Box(
                Modifier.fillMaxWidth().height(170.dp).background(colors.thumb),
                contentAlignment = Alignment.TopStart
            ) {
                // Reading thumb once into a val lets the null check smart-cast it for Image and
                // keeps both uses on the same value.
                val thumb = tab.thumb
                if (thumb != null) {
                    Image(
                        thumb,
                        null,
                        Modifier.fillMaxSize(),
                        // Обрезаем, сохраняя верх страницы.
                        contentScale = ContentScale.Crop,
                        alignment = Alignment.TopCenter
                    )
                } else {
                    // без превью — полосы-заглушки
                    Column(
                        Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The three placeholder bars span 60%, 85% and 40% of the padded width.
                        // Each is 8 dp tall with 8 dp gaps, so together they fill about 40 dp of
                        // the box.
                        for (width in listOf(0.6f, 0.85f, 0.4f)) {
                            Box(
                                Modifier.fillMaxWidth(width).height(8.dp)
                                    .clip(RoundedCornerShape(4.dp)).background(colors.bar)
                            )
                        }
                    }
                }
            }
        }
    }

    /*
     * Provides tab-card handlers, a letter tile for pages and the menu bottom sheet. Handlers act on
     * the activity passed in. MenuSheet reads the current tab, reruns checkBookmark when its url
     * changes, and hands the sheet body to menuSheetContent.
     */

    /**
     * Calls select(i) on the given activity first, then showTabs = false.
     */
    private fun switchTab(activity: MainActivity, i: Int) {
        activity.select(i)
        activity.showTabs = false
    }

    /**
     * Sets the accessibility label to the fixed prefix followed by s.
     */
    private fun setOpenTabDescription(s: String, semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Открыть вкладку: " + s
    }

    private fun closeTabFromCard(activity: MainActivity, tab: Tab) {
        activity.closeTab(tab)
    }

    /**
     * Плитка с первой буквой заголовка на цвете из палитры tiles.
     */
    @Composable
    private fun PageLetter(colors: VectorColors, index: Int, title: String, size: Int, radius: Int, fontSize: Int) {
        // Tiles are picked cyclically: with 5 tiles, index 7 uses tile 7 % 5 = 2. tiles must be
        // non-empty, since a zero size makes the remainder throw.
        val (bg, fg) = colors.tiles[index % colors.tiles.size]
        Box(modifier = Modifier.size(size.dp).background(bg, RoundedCornerShape(radius.dp)), contentAlignment = Alignment.Center) {
            // Upper-casing with Locale.ROOT keeps the letter independent of the device language.
            // An empty title gives an empty tile.
            Text(title.take(1).uppercase(Locale.ROOT), color = fg, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * Bottom sheet меню.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun MenuSheet(colors: VectorColors) {
        val tab = this@MainActivity.tab

        // Перепроверяем закладку при смене url вкладки.
        LaunchedEffect(tab.url) { checkBookmark() }

        // Dismissing the sheet only sets showMenu to false.
        ModalBottomSheet(
            onDismissRequest = { showMenu = false },
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            containerColor = colors.surface,
            scrimColor = colors.scrim,
            dragHandle = { Handle(colors) },
        ) { menuSheetContent(this@MainActivity, tab, colors) }
    }

    /*
     * Builds the browser's three-dot menu sheet as a scrolling Compose column, taking state and
     * actions from the MainActivity passed in. Web tabs get a header card with page letter, title,
     * host, bookmark star and share button. Two rows of four tiles always appear, and translation and
     * notes rows follow only for web tabs. Every button passes the activity, and the tab where needed,
     * to a top-level function.
     */

    /**
     * Полноценный «трёхточечный» шторка-меню:
     * шапка с адресом и избранным + плиточная сетка иконочных действий.
     */
    @Composable
    private fun ColumnScope.menuSheetContent(activity: MainActivity, tab: Tab, colors: VectorColors) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Computed once so the header card and the bottom rows appear or vanish together for the
            // same tab.
            val web = activity.isWeb(tab.url)
            // Шапка с текущим адресом и pin'ом в закладках
            if (web) {
                val host = Uri.parse(tab.url).host?.removePrefix("www.") ?: tab.url
                Row(
                    Modifier.fillMaxWidth()
                        .background(colors.surface2, RoundedCornerShape(20.dp))
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank title falls back to the host here and in the title Text below, so the
                    // letter and the heading always match.
                    activity.PageLetter(colors, activity.current, tab.title.ifBlank { host }, 40, 11, 18)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the text column only the width left after the buttons. Long
                    // titles then ellipsize instead of pushing the 44-sized buttons out of the row.
                    Column(Modifier.weight(1f)) {
                        Text(tab.title.ifBlank { host }, color = colors.text, fontSize = 15.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(host, color = colors.text2, fontSize = 13.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // Icon, description and tint all read bookmarkedNow, so they switch together after
                    // toggleBookmark.
                    val star = if (activity.bookmarkedNow) Icons.starOn else Icons.star
                    activity.IconBtn(
                        star,
                        if (activity.bookmarkedNow) "Убрать из закладок" else "Добавить в закладки",
                        if (activity.bookmarkedNow) colors.accentText else colors.icon,
                        44,
                    ) { toggleBookmarkFromMenu(activity) }
                    activity.IconBtn(Icons.share, "Поделиться", colors.icon, 44) { shareFromMenu(activity, tab) }
                }
            }

            // Плитки в 4 колонки, 2 ряда.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Each tile is a member extension called in the enclosing RowScope.
                MenuTile(colors, Icons.clock, "История") { openHistoryFromMenu(activity) }
                MenuTile(colors, Icons.star, "Закладки") { openBookmarksFromMenu(activity) }
                MenuTile(colors, Icons.key, "Пароли") { openPasswordsFromMenu(activity) }
                MenuTile(colors, Icons.devices, "Устройства") { openDevicesFromMenu(activity) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                MenuTile(colors, Icons.apps, "Атлас") { openAtlasFromMenu(activity) }
                MenuTile(colors, Icons.download, "Скачивания") { openDownloadsFromMenu(activity) }
                MenuTile(colors, Icons.search, "Найти") { findFromMenu(activity) }
                // Settings is the only tile whose action also receives the tab.
                MenuTile(colors, Icons.sliders, "Настройки") { openSettingsFromMenu(activity, tab) }
            }

            if (web) {
                // The label follows tab.translated, so the same row either translates the page or
                // restores the original.
                activity.MenuRow(colors, Icons.translate,
                    if (tab.translated) "Показать оригинал" else "Перевести на русский") {
                    translateFromMenu(activity, tab)
                }
                activity.MenuRow(colors, Icons.note, "Правки для Claude") {
                    feedbackFromMenu(activity)
                }
            }
        }
    }

    /*
     * Keeps a Compose-observed list of tabs and routes choices from the overflow menu to browser
     * actions. Each handler hides the menu through showMenu = false before acting, so the sheet is
     * already dismissed when the action switches tabs, opens a library section or launches another
     * activity. openAtlas reuses an existing Atlas tab rather than adding a second one. Handle,
     * MenuTile and MenuRow are the composable pieces of the menu sheet, all coloured from the
     * VectorColors palette passed in.
     */

    // ── menu actions: each closes the menu first

    private fun toggleBookmarkFromMenu(activity: MainActivity) {
        activity.showMenu = false
        activity.toggleBookmark()
    }

    private fun shareFromMenu(activity: MainActivity, tab: Tab) {
        activity.showMenu = false
        // Wraps ACTION_SEND in a chooser so the user picks the target app every time; only the
        // tab's URL is sent, as plain text.
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tab.url),
                "Поделиться"
            )
        )
    }

    private fun openHistoryFromMenu(activity: MainActivity) {
        activity.showMenu = false
        // openLibrary selects its section by string key, and these four handlers differ only in
        // that key, so each key must match a section openLibrary recognises.
        activity.openLibrary("history")
    }

    private fun openBookmarksFromMenu(activity: MainActivity) {
        activity.showMenu = false
        activity.openLibrary("bookmarks")
    }

    private fun openPasswordsFromMenu(activity: MainActivity) {
        activity.showMenu = false
        activity.openLibrary("passwords")
    }

    private fun openDevicesFromMenu(activity: MainActivity) {
        activity.showMenu = false
        activity.openLibrary("devices")
    }

    private fun openAtlasFromMenu(activity: MainActivity) {
        activity.showMenu = false
        activity.openAtlas()
    }

    private fun openDownloadsFromMenu(activity: MainActivity) {
        activity.showMenu = false
        activity.openDownloads()
    }

    private fun findFromMenu(activity: MainActivity) {
        activity.showMenu = false
        // Only raises the finding flag; what that flag shows is decided by the code that reads it.
        activity.finding = true
    }

    private fun openSettingsFromMenu(activity: MainActivity, tab: Tab) {
        activity.showMenu = false
        // Navigates the given tab's own web view, replacing its current page, instead of opening a
        // new tab.
        tab.web.loadUrl("https://appassets.androidplatform.net/assets/ext/settings.html")
    }

    private fun translateFromMenu(activity: MainActivity, tab: Tab) {
        activity.showMenu = false
        // The tab is passed through, so translation is toggled for the tab the menu was opened on.
        activity.toggleTranslate(tab)
    }

    private fun feedbackFromMenu(activity: MainActivity) {
        activity.showMenu = false
        activity.startFeedback()
    }

    // Switches to the first open Atlas tab, or opens a new one; unparsable tab URLs count as no match.
    private fun openAtlas() {
        // indexOfFirst returns -1 when nothing matches, so an empty tab list also goes to newTab;
        // for example, with tabs [example.com, atlas.browser.example/x] the index is 1 and
        // current = 1 is set.
        val index = tabs.indexOfFirst { tab ->
            runCatching { Uri.parse(tab.url).host == "atlas.browser.example" }.getOrDefault(false)
        }
        if (index >= 0) current = index
        else newTab("https://atlas.browser.example/")
    }

    // ── menu building blocks

    @Composable
    private fun Handle(c: VectorColors) {
        // A 36 by 4 dp bar whose 2 dp corner radius is half its height, so both ends are fully
        // rounded.
        Box(
            Modifier
                .padding(top = 10.dp, bottom = 8.dp)
                .size(36.dp, 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(c.line2)
        )
    }

    /**
     * Declared on RowScope so that weight(1f) is available, which makes tiles placed in one Row
     * share its width equally; the label is set as the tile's semantics description, and the icon
     * passes a null description so it is not announced on its own.
     */
    @Composable
    private fun RowScope.MenuTile(c: VectorColors, icon: ImageVector, label: String, onClick: () -> Unit) {
        Column(
            Modifier
                .weight(1f)
                .height(76.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(c.surface2)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = c.icon)
            Spacer(Modifier.height(6.dp))
            Text(label, color = c.text, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }

    @Composable
    private fun MenuRow(c: VectorColors, icon: ImageVector, label: String, onClick: () -> Unit) {
        // The horizontal padding comes after clickable in the chain, so the touch target and
        // ripple cover the whole 56 dp row, padding included; only the content is inset.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label }
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = c.icon)
            Text(label, color = c.text, fontSize = 16.sp)
        }
    }

    /*
     * Shows the shared aiWeb WebView in a modal bottom sheet whose height animates between two
     * fractions of the screen height. Tapping the drag handle flips aiExpanded, dismissing clears
     * showAi, and aiWeb must be assigned before the sheet first composes.
     */

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun AiSheet(colors: VectorColors) {
        // For an 800dp-tall screen the WebView grows from 624dp to 736dp when expanded.
        val frac by animateFloatAsState(if (aiExpanded) 0.92f else 0.78f, label = "ai")
        // Passing true skips the partially expanded stop, so the sheet opens fully.
        ModalBottomSheet(onDismissRequest = { showAi = false },
            sheetState = rememberModalBottomSheetState(true),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            containerColor = colors.surface, scrimColor = colors.scrim,
            dragHandle = { Box(Modifier.clickable { aiExpanded = !aiExpanded }) { Handle(colors) } }
        ) {
            val h = LocalConfiguration.current.screenHeightDp
            // The shared WebView is detached from any previous parent before being reused here
            AndroidView(factory = { (aiWeb.parent as? ViewGroup)?.removeView(aiWeb); aiWeb },
                modifier = Modifier.fillMaxWidth().height((h * frac).dp).imePadding().navigationBarsPadding())
        }
        // Keyed on Unit, this runs tabChanged once per appearance of the sheet, not on
        // recompositions such as expand toggles.
        LaunchedEffect(Unit) { tabChanged() }
    }

    /** Bridge exposed to the page of one tab. */
    inner class PageBridge(private val t: Tab) {
        /** Hands a page call's result to the callback waiting for it. */
        @JavascriptInterface
        fun result(id: String, json: String) {
            main.post { pagePending.remove(id)?.invoke(json) }
        }

        @JavascriptInterface
        fun message(id: String, json: String) {
            main.post {
                // Only extension pages may message the AI panel
                if (!t.url.startsWith(ASSETS)) return@post
                aiCmd(json, null) { reply -> t.web.evaluateJavascript("window.__msgReply && window.__msgReply(" + JSONObject.quote(id) + ", " + reply + ")", null) }
            }
        }

        /** Translates the page's texts off the main thread and answers the page. */
        @JavascriptInterface
        fun translate(id: String, json: String) {
            // Malformed input is ignored
            val texts = runCatching { JSONArray(json) }.getOrNull() ?: return
            Thread {
                val out = translateTexts(texts).toString()
                // The tab may have been closed while translating
                main.post { if (tabs.contains(t)) t.web.evaluateJavascript(
                    "window.__vectorTrReply && window.__vectorTrReply(" + JSONObject.quote(id)
                        + ", " + out + ")", null) }
            }.start()
        }

        /** Asks the AI panel for the logins saved for this page's host. */
        @JavascriptInterface
        fun findLogins(id: String, ignored: String) {
            main.post {
                val host = Uri.parse(t.url).host ?: return@post
                aiCmd("{\"cmd\":\"logins-find\"}", host) { reply ->
                    t.web.evaluateJavascript("window.__vectorLogins && window.__vectorLogins(" +
                        JSONObject.quote(id) + ", " + reply + ")", null)
                }
            }
        }

        /** Saves the page's username and password for its host. */
        @JavascriptInterface
        fun saveLogin(json: String) {
            main.post {
                val host = Uri.parse(t.url).host ?: return@post
                val j = JSONObject(json)
                aiCmd(JSONObject().put("cmd", "logins-save")
                    .put("username", j.optString("username"))
                    .put("password", j.optString("password")).toString(), host) {}
            }
        }

        /**
         * Feedback commands from the page: start a session, list projects, or
         * send a report with a screenshot of this tab and the device name.
         */
        @JavascriptInterface
        fun feedback(id: String, json: String) {
            main.post {
                val host = Uri.parse(t.url).host ?: return@post
                val j = runCatching { JSONObject(json) }.getOrElse { return@post }
                val reply: (String) -> Unit = { out -> t.web.evaluateJavascript(
                    "window.__vectorFeedbackReply && window.__vectorFeedbackReply(" +
                    JSONObject.quote(id) + ", " + out + ")", null) }
                when (j.optString("cmd")) {
                    "feedback-start" -> {
                        if (t == tab) startFeedback()
                        reply("{}")
                    }
                    "feedback-projects" -> if (feedbackArmed.contains(t.id)) aiCmd(j.toString(), host, reply)
                    "feedback-send" -> if (feedbackArmed.remove(t.id)) {
                        j.put("shot", webShot(t.web)).put("device", "Android · ${Build.MODEL}")
                        aiCmd(j.toString(), host, reply)
                    }
                }
            }
        }
    }

    inner class AppBridge {

        /** Hides the AI panel and starts feedback. */
        @JavascriptInterface
        fun feedbackStart() {
            main.post {
                showAi = false
                startFeedback()
            }
        }

        @JavascriptInterface
        fun version() = packageManager.getPackageInfo(packageName, 0).versionName ?: "0"

        /** Id, title and url of the current tab as JSON. */
        @JavascriptInterface
        fun activeTab(): String = JSONObject().put("id", tab.id).put("title", tab.title)
            .put("url", tab.url).toString()

        /** Runs a tool call from the AI panel. */
        @JavascriptInterface
        fun tool(callId: String, name: String, input: String) {
            main.post { runTool(callId, name, JSONObject(input)) }
        }

        /** Hides the AI panel. */
        @JavascriptInterface
        fun close() {
            main.post { showAi = false }
        }

        /** Expands or collapses the AI panel. */
        @JavascriptInterface
        fun expand(on: Boolean) {
            main.post { aiExpanded = on }
        }

        @JavascriptInterface
        fun reply(id: String, json: String) {
            main.post { cmdPending.remove(id)?.invoke(json) }
        }

        /** The panel's engine is up — everything queued before this executes now, in order. */
        @JavascriptInterface
        fun ready() {
            main.post {
                aiReady = true
                aiQueue.toList().forEach { it.invoke() }
                aiQueue.clear()
                tabsNow()
            }
        }

        /** Starts speech recognition in Russian. */
        @JavascriptInterface
        fun voice() {
            main.post {
                runCatching {
                    voice.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите"))
                }
            }
        }

        /** Opens an http(s) url in a new tab or in the current one. */
        @JavascriptInterface
        fun open(url: String, inNew: Boolean) {
            main.post {
                if (!url.startsWith("http")) return@post

                if (inNew) this@MainActivity.newTab(url)
                else tab.web.loadUrl(url)
            }
        }

        @JavascriptInterface
        fun shot(id: String) {
            main.post {
                val png = if (isWeb(tab.url)) webShot(tab.web) else ""
                aiWeb.evaluateJavascript("window.__shotDone && __shotDone(" + JSONObject.quote(id) + ", " + JSONObject.quote(png) + ")", null)
            }
        }

        /** Opens the downloads screen. */
        @JavascriptInterface
        fun downloads() {
            main.post { openDownloads() }
        }

        /**
         * Installs the update now, unless the audio mode is not normal (a call or
         * ringing); then only the available version is recorded.
         */
        @JavascriptInterface
        fun installUpdate(v: String): String {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (am.mode != AudioManager.MODE_NORMAL) { main.post { updateVersion = v }; return "busy" }
            main.post { updateVersion = v; startUpdate(v) }
            return "install"
        }

        /**
         * Cookies of the visited hosts.
         *
         * → `[{host, pairs:[[name,value],…]}, …]`
         */
        @JavascriptInterface
        fun cookieJar(): String {
            val cm = CookieManager.getInstance()
            val out = JSONArray()
            for (host in visited.toList()) {
                val raw = cm.getCookie("https://$host") ?: continue
                val pairs = JSONArray()
                for (kv in raw.split("; ")) {
                    val i = kv.indexOf('='); if (i > 0) pairs.put(JSONArray().put(kv.substring(0, i)).put(kv.substring(i + 1)))
                }
                out.put(JSONObject().put("host", host).put("pairs", pairs))
            }
            return out.toString()
        }

        @JavascriptInterface
        fun setCookie(url: String, cookie: String) {
            main.post {
                CookieManager.getInstance().setCookie(url, cookie)
                val host = Uri.parse(url).host ?: return@post
                visited += host
            }
        }

        @JavascriptInterface
        fun deviceName() = "Android · ${Build.MODEL}"

        @JavascriptInterface
        fun updateAvailable(v: String) {
            main.post { updateVersion = v }
        }
    }

}
