package ru.ralbevel.browser

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateListOf
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private val tabs = mutableStateListOf<Tab>()

    /** The WebView behind the AI panel. */
    private lateinit var aiWeb: WebView
    private var aiReady = false
    private val main = Handler(Looper.getMainLooper())

    /**
     * Ids of tabs a feedback session is open for. Only such a tab may list
     * projects, and sending a report closes its session.
     */
    private val feedbackArmed = HashSet<Long>()

    /** Page RPCs awaiting their result, keyed by call id. */
    private val pagePending = HashMap<String, (String) -> Unit>()

    /** AI panel commands awaiting their reply, keyed by call id. */
    private val cmdPending = HashMap<String, (String) -> Unit>()

    /** Commands that reached the panel before it finished loading */
    private val aiQueue = mutableListOf<() -> Unit>()

    /** Launcher for the system speech recognizer. */
    private val voice: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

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
                if (!t.url.startsWith("https://appassets.androidplatform.net/assets/ext/")) return@post
                aiCmd(json, null) { reply -> t.web.evaluateJavascript("window.__msgReply && window.__msgReply(" + org.json.JSONObject.quote(id) + ", " + reply + ")", null) }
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
                    "window.__vectorTrReply && window.__vectorTrReply(" + org.json.JSONObject.quote(id)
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
                        org.json.JSONObject.quote(id) + ", " + reply + ")", null)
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
                    org.json.JSONObject.quote(id) + ", " + out + ")", null) }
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
            main.post { setAiExpanded(on) }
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
            if (am.mode != AudioManager.MODE_NORMAL) { main.post { setUpdateVersion(v) }; return "busy" }
            main.post { setUpdateVersion(v); startUpdate(v) }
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
        fun deviceName() = "Android · ${android.os.Build.MODEL}"

        @JavascriptInterface
        fun updateAvailable(v: String) {
            main.post { setUpdateVersion(v) }
        }
    }

    companion object {
        var live: WeakReference<MainActivity>? = null
    }
}
