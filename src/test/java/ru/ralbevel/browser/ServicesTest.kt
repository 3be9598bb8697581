/*
 * Covers services behind the menu: page translation through an HTTP endpoint, the feedback flow,
 * pairing links with cookie sharing, and update downloads. Scripts sent to a WebView are read back
 * as pairs of source and result callback. A test plays the page's side by calling onReceiveValue
 * on a callback, or the panel's side with app.reply. For translation, LocalHosts answers requests
 * with its respond function and keeps each request in its requests list.
 */
package ru.ralbevel.browser

import android.app.DownloadManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.webkit.CookieManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.net.URLDecoder
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ServicesTest : AppTest() {
    /**
     * Takes the newest script sent to the shown tab whose source contains part, paired with its
     * callback; when none matches, Kotlin's last throws NoSuchElementException.
     */
    private fun last(part: String) = scripts(activity.tab.web).last { it.first.contains(part) }

    @Test fun aForeignPageTranslatesThroughTheEndpointAndBack() {
        LocalHosts.install()
        // Splits the form body on "&", strips "q=" and decodes each text; a batch holding "FAIL"
        // gets status 500, and any other batch gets a JSON array of "ru:" plus each text's first
        // three characters, so "t0" becomes "ru:t0".
        LocalHosts.respond = { _, body ->
            val q = body.split("&").map { URLDecoder.decode(it.removePrefix("q="), "UTF-8") }
            if ("FAIL" in q) 500 to "" else 200 to JSONArray(q.map { "ru:" + it.take(3) }).toString()
        }
        load("https://example.org/")
        // Answering the language check with "true" marks the page as foreign, which brings up the
        // translate button.
        last("const lang").second!!.onReceiveValue("true"); idle()
        click("Перевести на русский")
        val run = last("__vectorTrSend")
        // The translate script ends with an expression that reports whether translation is on;
        // answering "true" swaps the button to "Показать оригинал".
        assertTrue(run.first.endsWith("\n;!!(window.__vectorTr && window.__vectorTr.on)"))
        run.second!!.onReceiveValue("true"); idle()
        rule.onNodeWithContentDescription("Показать оригинал").assertExists()
        // 102 texts: one of 2500 characters, "t0" to "t99" at indices 1 to 100, and "FAIL" at
        // index 101.
        val texts = listOf("a".repeat(2500)) + (0 until 100).map { "t$it" } + "FAIL"
        pageBridge().translate("r1", JSONArray(texts).toString())
        // The reply arrives from another thread, so this polls up to 200 times, 25 ms apart,
        // running the main looper each time, until a __vectorTrReply script appears.
        repeat(200) { if (scripts(activity.tab.web).none { it.first.contains("__vectorTrReply(") }) { Thread.sleep(25); idle() } }
        val out = JSONArray(last("__vectorTrReply(").first.substringAfter("\"r1\", ").removeSuffix(")"))
        val sent = LocalHosts.requests.filter { it.first.startsWith("/translate.googleapis.com/translate_a/t?") }
        // The texts go out in batches of at most 100, so the first request holds indices 0 to 99
        // and the second holds "t99" and "FAIL".
        assertEquals(listOf(100, 2), sent.map { it.second.split("&").size })
        // The 2500-character text is cut to 2000 characters before it is sent.
        assertEquals(2000, URLDecoder.decode(sent[0].second.substringBefore("&").removePrefix("q="), "UTF-8").length)
        // Indices 0 and 1 come back translated; indices 100 and 101 were in the batch that got
        // status 500, so neither holds a string.
        assertEquals(listOf("ru:aaa", "ru:t0", null, null), listOf(0, 1, 100, 101).map { out.opt(it).takeIf { v -> v is String } })
        click("Меню")
        rule.onNode(hasContentDescription("Показать оригинал") and hasAnyAncestor(isDialog())).performClick(); idle()
        // Answering "false" to the script sent by "Показать оригинал" turns the button back into
        // "Перевести на русский".
        last("__vectorTrSend").second!!.onReceiveValue("false"); idle()
        rule.onNodeWithContentDescription("Перевести на русский").assertExists()
    }

    @Test fun feedbackArmsTheShownTabAndSendsOnceWithAShotAndTheDevice() {
        ready()
        load("https://example.org/")
        pageBridge().feedback("f0", "{\"cmd\":\"feedback-projects\"}"); idle()
        // Before the feedback entry is pressed, a page's feedback command does not reach the
        // panel.
        assertFalse(scripts(panelWeb).any { it.first.contains("feedback-projects") })
        click("Меню"); click("Правки для Claude")
        // The menu entry injects the feedback.js asset, unchanged, into the shown tab.
        assertEquals(activity.assets.open("ext/feedback.js").reader().readText(), scripts(activity.tab.web).last().first)
        pageBridge().feedback("f1", "{\"cmd\":\"feedback-projects\"}"); idle()
        val ask = panelScript("feedback-projects")
        // The projects query reaches the panel with the page host as its last argument.
        assertTrue(ask.endsWith(", \"example.org\")"))
        app.reply(cmdId(ask), "{\"projects\":[]}"); idle()
        // The panel's answer goes back to the page under the same id, "f1".
        assertEquals("window.__vectorFeedbackReply && window.__vectorFeedbackReply(\"f1\", {\"projects\":[]})", scripts(activity.tab.web).last().first)
        // The same send is made twice, yet only one reaches the panel; it carries an escaped
        // screenshot field and a device field that starts "Android · ".
        repeat(2) { pageBridge().feedback("f2", "{\"cmd\":\"feedback-send\",\"text\":\"x\"}"); idle() }
        val sends = scripts(panelWeb).filter { it.first.contains("feedback-send") }
        assertEquals(1, sends.size)
        assertTrue(sends[0].first.contains("\\\"shot\\\":\\\"") && sends[0].first.contains("\\\"device\\\":\\\"Android · "))
        click("Помощник")
        // feedbackStart injects feedback.js again into the shown tab, and the bottom bar stays in
        // place.
        app.feedbackStart(); idle()
        assertEquals(activity.assets.open("ext/feedback.js").reader().readText(), scripts(activity.tab.web).last().first)
        rule.onNodeWithContentDescription("Вкладки: 1").assertExists()
    }

    @Test fun pairingLinksFromANewIntentOrATapJoinAndCookiesTravel() {
        ready()
        // onNewIntent is protected, so it is called through reflection, as the system would
        // deliver a link to the running activity.
        Intent::class.java.let { android.app.Activity::class.java.getDeclaredMethod("onNewIntent", it) }
            .apply { isAccessible = true }.invoke(activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://vector.example/pair#k2")))
        idle()
        val join = panelScript("sync-join")
        assertTrue(join.contains("pair#k2"))
        app.reply(cmdId(join), "{\"ok\":true}"); idle()
        // After the join succeeds, sync settings load into the single existing tab.
        assertEquals(1 to ASSETS + "settings.html#sync", tabs().size to page().lastLoadedUrl)
        val client = page().webViewClient
        // A pairing link with a key is taken over by the app (true); one with an empty key or on
        // another host is left to the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(activity.tab.web, webRequest("https://share.host.example/pair#k3", true, true)))
        assertFalse(client.shouldOverrideUrlLoading(activity.tab.web, webRequest("https://vector.example/pair#", true, true)))
        assertFalse(client.shouldOverrideUrlLoading(activity.tab.web, webRequest("https://other.example/pair#k", true, true)))
        CookieManager.getInstance().setCookie("https://example.org", "sid=1")
        load("https://example.org/")
        // cookieJar lists each host with its name and value pairs as JSON.
        assertEquals("[{\"host\":\"example.org\",\"pairs\":[[\"sid\",\"1\"]]}]", app.cookieJar())
        // setCookie writes into the WebView cookie store, and the new host then shows up in
        // cookieJar.
        app.setCookie("https://mail.example/", "t=2"); idle()
        assertEquals("t=2", CookieManager.getInstance().getCookie("https://mail.example/"))
        assertTrue(app.cookieJar().contains("{\"host\":\"mail.example\",\"pairs\":[[\"t\",\"2\"]]}"))
    }

    /**
     * DownloadManager requests are numbered from 0 in the order they are made, so each tap or
     * install that downloads takes the next id.
     */
    @Test fun anUpdateDownloadsAndInstallsAfterThePermissionDetour() {
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Marks request id with status and broadcasts its completion, as DownloadManager does when
        // a download ends.
        val complete = { id: Long, status: Int ->
            shadowOf(dm.getRequest(id)).status = status
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)); idle()
        }
        app.updateAvailable("1.2.3"); idle()
        rule.onNodeWithText("Вышел Вектор 1.2.3").performClick(); idle()
        rule.onNodeWithText("Скачиваю Вектор 1.2.3…").assertExists()
        assertEquals("https://vector.example/api/update/file/android", shadowOf(dm.getRequest(0)).uri.toString())
        complete(0, DownloadManager.STATUS_SUCCESSFUL)
        // A finished download with no install permission sends the user to the unknown-sources
        // settings first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // After permission is granted, the activity goes through STARTED and back to RESUMED, like
        // a return from settings, and only then does the package installer intent start.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED); idle()
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        rule.onNodeWithText("Вышел Вектор 1.2.3").performClick(); idle()
        complete(1, DownloadManager.STATUS_FAILED)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось скачать обновление."))
        click("Скрыть")
        rule.onNodeWithText("Вышел Вектор 1.2.3").assertDoesNotExist()
        val audio = activity.getSystemService(AudioManager::class.java)!!
        audio.mode = AudioManager.MODE_IN_CALL
        // During a call installUpdate answers "busy", starts no download (the count stays 2) and
        // leaves a banner for 1.3.0; in normal mode it answers "install" and starts a third
        // download.
        assertEquals("busy", app.installUpdate("1.3.0")); idle()
        assertEquals(2, dm.requestCount)
        rule.onNodeWithText("Вышел Вектор 1.3.0").assertExists()
        audio.mode = AudioManager.MODE_NORMAL
        assertEquals("install", app.installUpdate("1.3.0")); idle()
        assertEquals(3, dm.requestCount)
    }
}
