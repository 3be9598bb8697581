package ru.ralbevel.browser

import android.app.DownloadManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.WebViewAssetLoader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    companion object {
        var live: WeakReference<MainActivity>? = null
    }

    private val tabs = mutableStateListOf<Tab>()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var aiWeb: WebView
    private lateinit var assetLoader: WebViewAssetLoader

    // content script для управления страницей
    private lateinit var pageJs: String
    private val pagePending = HashMap<String, (String) -> Unit>()

    private var bookmarkedNow by mutableStateOf(false)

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
}
