package ru.ralbevel.browser

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.view.drawToBitmap
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private val tabs = mutableStateListOf<Tab>()
    private var nextId = 1L
    private val main = Handler(Looper.getMainLooper())
    private lateinit var aiWeb: WebView
    private var aiReady = false
    private lateinit var translateJs: String
    private val aiQueue = mutableListOf<() -> Unit>()
    private val cmdPending = HashMap<String, (String) -> Unit>()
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
    private val cookieCheck = Runnable { CookieManager.getInstance().flush() }
    private val feedbackArmed = mutableSetOf<Long>()
    private lateinit var autofillJs: String
    private lateinit var feedbackJs: String
    // Asset server for the bundled ext pages (https://appassets.androidplatform.net/assets/ext/).
    private lateinit var assetLoader: WebViewAssetLoader

    private fun ai(js: String, cb: ((String) -> Unit)? = null) {
        val run: () -> Unit = {
            aiWeb.evaluateJavascript(js) { cb?.invoke(it ?: "null") }
        }
        if (aiReady) run() else aiQueue.add(run)
    }

    private fun isWeb(url: String) =
        url.startsWith("http") &&
            !url.startsWith("https://appassets.androidplatform.net/assets/ext/")

    /** Page visit — into AI memory (__visit). */
    internal fun visit(url: String, title: String) {
        if (!isWeb(url)) return
        ai("window.__visit && " + "__visit(" + JSONObject.quote(url) + ", " + JSONObject.quote(title) + ")")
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
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }
        // New tab = user action (we assign user-gesture). Restored
        // tab — only a click counts.
        val tab = Tab(nextId++, web).also { if (!restored) it.user() }
        web.setOnTouchListener { _, ev ->
            if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) tab.user();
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
                    android.net.Uri.parse(url).host?.let { getVisited().add(it) }
                    main.removeCallbacks(cookieCheck)
                    main.postDelayed(cookieCheck, 1500)
                    // Page into AI memory.
                    visit(url, tab.title)
                    // Detect a foreign-language page (little Cyrillic text or a
                    // non-ru/uk/be lang attribute).
                    view.evaluateJavascript(
                        "(() => { const s = (document.body && document.body.innerText || '').slice(0, 3000);\n" +
                            "  const lang = (document.documentElement.lang || '').slice(0, 2).toLowerCase();\n" +
                            "  const cyr = (s.match(/[\\u0400-\\u04ff]/g) || []).length, all = (s.match(/\\p{L}/gu) || []).length;\n" +
                            "  return all > 40 ? cyr / all < 0.2 : !!lang && !['ru', 'uk', 'be'].includes(lang); })()"
                    ) { tab.foreign = (it == "true") }
                }
                tabsNow()
                // Callbacks waiting for this page to load.
                val w = tab.waiters.toList(); tab.waiters.clear(); w.forEach { it() }
                if (tab === getTab()) tabChanged()
            }

        }
        web.webChromeClient = NewTabChromeClient(tab, this)
        // File downloads go to the system Downloads folder.
        web.setDownloadListener { dUrl, ua, cd, mime, _ ->
            kotlin.runCatching {
                val req = android.app.DownloadManager.Request(android.net.Uri.parse(dUrl))
                    .setMimeType(mime)
                    .addRequestHeader("User-Agent", ua)
                    .setNotificationVisibility(
                        android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    .setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS,
                        android.webkit.URLUtil.guessFileName(dUrl, cd, mime)
                    )
                (getSystemService(
                    Context.DOWNLOAD_SERVICE
                ) as android.app.DownloadManager).enqueue(req)
            }
        }
        web.loadUrl(url)
        tabs.add(tab)
        select(tabs.lastIndex)
        return tab
    }


    private fun select(i: Int) {
        // Capture a preview of the outgoing tab before switching.
        if (tabs.isNotEmpty()) capture(getTab())
        setCurrent(i)
        tabChanged()
    }

    internal fun closeTab(t: Tab) {
        val i = tabs.indexOf(t)
        tabs.remove(t); t.web.destroy()
        if (tabs.isEmpty()) newTab("https://appassets.androidplatform.net/assets/ext/newtab.html")
        else setCurrent(if (getCurrent() >= i) (getCurrent() - 1).coerceAtLeast(0) else getCurrent())
        tabsNow()
    }

    /** Closes every tab and opens a fresh new-tab page. */
    private fun closeAllTabs() {
        tabs.toList().forEach { it.web.destroy() }
        tabs.clear()
        setCurrent(0)
        newTab("https://appassets.androidplatform.net/assets/ext/newtab.html")
        tabsNow()
        setShowTabs(false)
    }

    /** Tab preview — the page drawn at 1/3 scale. */
    private fun capture(t: Tab) { kotlin.runCatching {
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
        getTab().user()
        if (isUrl) {
            getTab().web.loadUrl(if (s.contains("://")) s else "https://$s"); return
        }
        // Search — the selected engine from settings (in the AI page), default Yandex.
        aiWeb.evaluateJavascript("(JSON.parse(localStorage.getItem('vector:settings')||'{}').search)||''") { r ->
            val tpl = (r?.trim('"')?.takeIf { it.startsWith("http") }) ?: "https://yandex.ru/search/?text="
            getTab().web.loadUrl(tpl + Uri.encode(s))
        }
    }

    /** Feedback — runs the feedback script on the current web page. */
    private fun startFeedback() {
        val t = getTab()
        if (!t.url.startsWith("http") || t.url.startsWith("https://appassets.androidplatform.net/assets/ext/")) return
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
    private fun toggleTranslate(t: Tab = getTab()) {
        if (!isWeb(t.url)) return
        t.web.evaluateJavascript(
            // Promise bridge: texts go out via VectorPage.translate, answers come back through __vectorTrReply.
            "window.__vectorTrW = window.__vectorTrW || {};" +
                "window.__vectorTrSend = (texts) => new Promise((res) => { const id = Math.random().toString(36).slice(2); __vectorTrW[id] = res; VectorPage.translate(id, JSON.stringify(texts)); });" +
                "window.__vectorTrReply = (id, r) => { __vectorTrW[id] && __vectorTrW[id](r); delete __vectorTrW[id]; };\n;" +
                translateJs + "\n;!!(window.__vectorTr && window.__vectorTr.on)"
        ) { t.translated = (it == "true") }
    }

    companion object {
        var live: WeakReference<MainActivity>? = null
    }

}
