/*
 * Drives the browser screen as a user and the WebView would. It covers the address bar and search,
 * suggestions from the panel, back, forward, reload and the system back key, the tab switcher, ad
 * blocking, links to other apps, the file chooser, page scripts and their bridge to the panel, and
 * state saved when the activity stops. FileChooserParamsShadow stands in for the platform's static
 * parseResult so that a picker result turns into URIs under Robolectric. Tests find Compose nodes
 * by content description and the address field by its set-text action. They call WebViewClient and
 * WebChromeClient methods directly, and answer panel queries through the recorded
 * evaluateJavascript callbacks.
 */
package ru.ralbevel.browser

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextRange
import androidx.lifecycle.Lifecycle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The platform's parse of a picker's answer needs a real WebView provider; this one reads the data. */
@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserParamsShadow {
    companion object {
        @Implementation @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

class BrowsingTest : AppTest() {
    /**
     * The address field is the one node with a set-text action, and once editing is cancelled no
     * such node is left.
     */
    private val field get() = rule.onNode(hasSetTextAction())

    private fun go(text: String) { field.performTextInput(text); field.performImeAction(); idle() }

    @Test fun addressBarLoadsAnAddressOrSearches() {
        load(NEWTAB)
        click("Поиск или адрес")
        field.assert(hasText(""))
        go("example.org")
        assertEquals("https://example.org", page().lastLoadedUrl)
        load("https://example.org/a")
        click("Изменить адрес")
        val text = field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        assertEquals("https://example.org/a", text)
        // The current address opens fully selected, from 0 to its length, so the text typed next
        // replaces it rather than being appended.
        assertEquals(TextRange(0, text.length), field.fetchSemanticsNode().config[SemanticsProperties.TextSelectionRange])
        field.performTextInput("котики и коты")
        field.performImeAction(); idle()
        // The panel answers with a JSON string, here the search prefix, which is then followed by
        // the URI-encoded query.
        answer("\"https://duckduckgo.com/?q=\"")
        assertEquals("https://duckduckgo.com/?q=" + Uri.encode("котики и коты"), page().lastLoadedUrl)
        click("Изменить адрес")
        field.performTextInput("слово"); field.performImeAction(); idle()
        answer("\"\"")
        assertEquals("https://yandex.ru/search/?text=" + Uri.encode("слово"), page().lastLoadedUrl)
    }

    @Test fun emptyGoDoesNothingAndCancelLeavesEditing() {
        load(NEWTAB)
        click("Поиск или адрес")
        // Pressing the IME action with empty text loads nothing, so the last URL stays NEWTAB.
        field.performImeAction(); idle()
        assertEquals(NEWTAB, page().lastLoadedUrl)
        click("Поиск или адрес")
        click("Отмена")
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(0)
    }

    @Test fun suggestionsComeFromThePanelAndOpen() {
        ready()
        load("https://first.example/")
        app.open("https://second.example/", true); idle()
        load("https://second.example/")
        click("Изменить адрес")
        field.performTextInput("ex"); idle()
        // Each change to the text sends __suggest with the current text to the panel.
        assertTrue(panel.lastEvaluatedJavascript.contains("__suggest(\"ex\")"))
        // The suggestion list arrives as a JSON array quoted into one JSON string, as an
        // evaluateJavascript result would be.
        answer(JSONObject.quote(JSONArray()
            .put(JSONObject().put("url", "https://first.example/").put("kind", "tab").put("title", "Первая"))
            .put(JSONObject().put("url", "https://hist.example/p").put("kind", "history").put("title", "Старая"))
            .put(JSONObject().put("url", "https://far.example/").put("kind", "remote").put("title", "Там")).toString()))
        // The kind decides the label: "tab" and "remote" add a word before the host, while
        // "history" shows the host alone.
        rule.onNodeWithText("Открыта · first.example").assertExists()
        rule.onNodeWithText("На другом устройстве · far.example").assertExists()
        rule.onNodeWithText("hist.example").assertExists()
        click("Открыть: Первая")
        // A "tab" suggestion switches to the open tab instead of loading its URL again.
        assertEquals("https://first.example/", activity.tab.url)
        click("Изменить адрес")
        field.performTextInput("x"); idle()
        answer(JSONObject.quote("[{\"url\":\"https://hist.example/p\",\"kind\":\"history\",\"title\":\"Старая\"}]"))
        click("Открыть: Старая")
        assertEquals("https://hist.example/p", page().lastLoadedUrl)
        // A history suggestion loads in the shown tab, so the tab count stays at 2.
        assertEquals(2, tabs().size)
    }

    @Test fun googleButtonSearchesWithGoogleAi() {
        load("https://example.org/")
        click("Изменить адрес")
        field.performTextInput("кто такой кот")
        // The Google button searches the typed text with udm=50 without the IME action.
        click("Google ИИ")
        assertEquals("https://www.google.com/search?udm=50&q=" + Uri.encode("кто такой кот"), page().lastLoadedUrl)
    }

    @Test fun backForwardReloadAndTheSystemBack() {
        load(NEWTAB)
        rule.onNodeWithContentDescription("Назад").assertIsNotEnabled()
        load("https://example.org/")
        // Back becomes enabled once a second history entry exists, and Forward stays disabled.
        rule.onNodeWithContentDescription("Назад").assertIsEnabled()
        rule.onNodeWithContentDescription("Вперёд").assertIsNotEnabled()
        click("Назад")
        assertEquals(1, page().goBackInvocations)
        click("Обновить страницу")
        assertEquals(1, page().reloadInvocations)
        load("https://example.org/b")
        val back = { activity.onBackPressedDispatcher.onBackPressed(); idle() }
        val shown = { name: String -> field<MutableState<Boolean>>("$name\$delegate").value }
        // Each system back press closes one open overlay before any page navigation happens: the
        // assistant, the menu, find and the tab list are each checked.
        for ((open, flag) in listOf("Помощник" to "showAi", "Меню" to "showMenu", "Найти" to "finding", "Вкладки: 1" to "showTabs")) {
            // Find is opened from the menu, so the menu is clicked first.
            if (open == "Найти") click("Меню")
            click(open)
            assertTrue(shown(flag))
            back()
            assertFalse(shown(flag))
        }
        back()
        // With no overlays left, back goes back in the page, and with no page history it moves the
        // task to the back.
        assertEquals(2, page().goBackInvocations)
        page().setCanGoBack(false)
        back()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test fun tabSwitcherSwitchesClosesAndOpensTabs() {
        load("https://one.example/")
        app.open("https://two.example/", true); idle()
        load("https://two.example/")
        click("Вкладки: 2")
        rule.onNodeWithText("2 открыто").assertExists()
        click("Открыть вкладку: https://one.example/")
        assertEquals("https://one.example/", activity.tab.url)
        click("Вкладки: 2")
        click("Новая вкладка")
        assertEquals(NEWTAB, page().lastLoadedUrl)
        click("Вкладки: 3")
        // Index 0 closes the first listed tab, and a left swipe on a tab closes it too, so 3 tabs
        // become 1.
        rule.onAllNodesWithContentDescription("Закрыть вкладку")[0].performClick(); idle()
        rule.onNodeWithText("2 открыто").assertExists()
        rule.onNodeWithContentDescription("Открыть вкладку: https://two.example/").performTouchInput { swipeLeft() }; idle()
        rule.onNodeWithText("1 открыто").assertExists()
        click("Готово")
        rule.onNodeWithContentDescription("Вкладки: 1").assertExists()
    }

    @Test fun closeAllAsksThenLeavesOneNewTab() {
        app.open("https://two.example/", true); idle()
        click("Вкладки: 2")
        click("Закрыть все")
        rule.onNodeWithText("Закрыть все вкладки?").assertExists()
        // The confirm button has the same description as the button that opens the dialog, so it
        // is matched only inside the dialog.
        rule.onNode(hasContentDescription("Закрыть все") and hasAnyAncestor(isDialog())).performClick(); idle()
        assertEquals(1, tabs().size)
        // Closing all tabs leaves one new tab showing NEWTAB.
        assertEquals(NEWTAB, page().lastLoadedUrl)
    }

    @Test fun adsAreBlockedUnlessTurnedOff() {
        val client = page().webViewClient
        val web = activity.tab.web
        // The ad host and its subdomains both get an empty 204 response; other hosts get null, so
        // they load normally.
        assertEquals(204, client.shouldInterceptRequest(web, webRequest("https://ads.doubleclick.net/x.js"))?.statusCode)
        assertEquals(204, client.shouldInterceptRequest(web, webRequest("https://doubleclick.net/x.js"))?.statusCode)
        assertNull(client.shouldInterceptRequest(web, webRequest("https://example.org/x.js")))
        // Main-frame requests are not blocked, even to an ad host.
        assertNull(client.shouldInterceptRequest(web, webRequest("https://doubleclick.net/", main = true)))
        ready()
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED); idle()
        // On resume the activity asks the panel for the adblock setting, and the answer false
        // turns blocking off for later requests.
        assertTrue(panel.lastEvaluatedJavascript.contains("adblock"))
        answer("false")
        assertNull(client.shouldInterceptRequest(web, webRequest("https://ads.doubleclick.net/x.js")))
    }

    @Test fun otherAppLinksOpenOnlyAfterATapWithTheirFallback() {
        // checkActivities(true) makes starting an activity that nothing resolves fail, so the
        // zxing intent has no handler here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val client = page().webViewClient
        val web = activity.tab.web
        val fallback = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget;end"
        SystemClock.sleep(11_000)
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest(fallback)))
        // Without a gesture the link is consumed (true) but nothing is loaded.
        assertEquals(NEWTAB, page().lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest(fallback, gesture = true)))
        // With a gesture and no handler, the decoded browser_fallback_url is loaded.
        assertEquals("https://example.org/get", page().lastLoadedUrl)
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scan"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end", gesture = true)))
        // With no fallback given, the market details link for the intent's package is started
        // instead.
        assertEquals(market.data, shadowOf(activity).nextStartedActivity.data)
        // A plain https link returns false and is left to the WebView.
        assertTrue(!client.shouldOverrideUrlLoading(web, webRequest("https://example.org/")))
    }

    /**
     * The shadow applies to this test only.
     */
    @Config(shadows = [FileChooserParamsShadow::class])
    @Test fun fileChooserStartsThePickerAndHandsOnTheAnswer() {
        val got = mutableListOf<Array<Uri>?>()
        val params = chooserParams(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
        val chrome = page().webChromeClient
        val web: WebView = activity.tab.web
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { got.add(it) }, params))
        // A second chooser answers the first callback with null and still starts its own picker.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { got.add(it) }, params))
        assertEquals(listOf<Array<Uri>?>(null), got)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
        idle()
        // The picker's result goes only to the newest callback.
        assertEquals(listOf(null, "content://picked/1"), got.map { it?.single()?.toString() })
    }

    @Test fun pageScriptsRunOnWebPagesAndReachThePanel() {
        ready()
        load("https://example.org/login")
        val joined = listOf("autofill", "consent", "noautoplay").joinToString("\n;") { activity.assets.open("ext/$it.js").reader().readText() }
        // The three asset scripts are evaluated as one joined script on web pages.
        assertTrue(scripts(activity.tab.web).any { it.first == joined })
        pageBridge().findLogins("l1", ""); idle()
        val find = panelScript("logins-find")
        // The login lookup sent to the panel ends with the page's host.
        assertTrue(find.endsWith(", \"example.org\")"))
        app.reply(cmdId(find), "[]"); idle()
        assertEquals("window.__vectorLogins && window.__vectorLogins(\"l1\", [])", page().lastEvaluatedJavascript)
        pageBridge().saveLogin("{\"username\":\"ann\",\"password\":\"pw\"}"); idle()
        // The login JSON is embedded in the panel command as an escaped string.
        assertTrue(panelScript("logins-save").contains("\\\"username\\\":\\\"ann\\\",\\\"password\\\":\\\"pw\\\""))
        // Only the bundled pages may message the panel.
        pageBridge().message("m1", "{\"cmd\":\"logins-list\"}"); idle()
        // A message from an ordinary web page never reaches the panel.
        assertTrue(scripts(panelWeb).none { it.first.contains("logins-list") })
        load(ASSETS + "library.html#passwords")
        pageBridge().message("m2", "{\"cmd\":\"logins-list\"}"); idle()
        app.reply(cmdId(panelScript("logins-list")), "[]"); idle()
        // From a bundled page the message is forwarded, and the reply comes back through
        // __msgReply with the message id.
        assertEquals("window.__msgReply && window.__msgReply(\"m2\", [])", page().lastEvaluatedJavascript)
    }

    @Test fun pauseSavesTabsAndVisitedHosts() {
        load("https://example.org/a")
        // Moving to STARTED pauses the activity, which is when tabs and hosts are saved.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED); idle()
        val prefs = activity.getPreferences(0)
        // With one tab, "tabs" holds just that tab's URL, and "hosts" holds the visited host
        // without a scheme.
        assertEquals("https://example.org/a", prefs.getString("tabs", null))
        assertEquals(setOf("example.org"), prefs.getStringSet("hosts", null))
    }
}
