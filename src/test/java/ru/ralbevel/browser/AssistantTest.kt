/*
 * Tests the assistant panel as seen from MainActivity: opening and closing its sheet, tools that
 * the panel runs on the shown tab, voice input, screenshots, opening links, and which calls reach
 * the panel before and after it reports ready. Each test calls VectorApp bridge methods as the
 * panel would, drains the looper, and then reads the scripts recorded in the panel or page
 * WebView. A tool's result goes back to the panel as window.__toolDone(id, json). Tools that work
 * inside the page finish only when the page answers through VectorPage.result.
 */
package ru.ralbevel.browser

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.runtime.MutableState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AssistantTest : AppTest() {
    /**
     * Reads a Compose state through the "$name$delegate" backing field that Kotlin makes for a
     * delegated property, so renaming the property or dropping the delegate breaks these checks.
     */
    private fun shown(name: String) = field<MutableState<Boolean>>("$name\$delegate").value
    /**
     * The closing quote after callId keeps "t1" from also matching "t10".
     */
    private fun toolDone(callId: String) = panelScript("__toolDone(\"$callId\"")
    /** Answers the page call that Kotlin made last in the shown tab through VectorPage.result. */
    private fun pageAnswers(json: String) {
        // The page call carries its id as the first quoted argument of VectorPage.result; the test
        // parses it and answers with json, as the page script does.
        val js = scripts(activity.tab.web).last { it.first.contains("VectorPage.result(") }.first
        pageBridge().result(Regex("VectorPage\\.result\\(\"([^\"]+)\"").find(js)!!.groupValues[1], json); idle()
    }

    /**
     * Opening the sheet also sends the panel __tabChanged; expand(true) and close() then set
     * aiExpanded and clear showAi.
     */
    @Test fun logoOpensTheSheetWhichThePanelExpandsAndCloses() {
        click("Помощник")
        assertTrue(shown("showAi"))
        assertTrue(scripts(panelWeb).any { it.first.contains("__tabChanged") })
        app.expand(true); idle()
        assertTrue(shown("aiExpanded"))
        app.close(); idle()
        assertFalse(shown("showAi"))
    }

    @Test fun toolsRunOnTheShownTabAndAnswerThePanel() {
        ready()
        load("https://example.org/")
        app.tool("t1", "read_page", "{}"); idle()
        // The JSON arguments are spread into the page function: {} becomes ...[] and {"id":3}
        // becomes ...[3].
        assertTrue(scripts(activity.tab.web).last().first.contains("window.__vector.read(...[])"))
        pageAnswers("{\"title\":\"Пример\"}")
        assertEquals("window.__toolDone(\"t1\", {\"title\":\"Пример\"})", toolDone("t1"))
        app.tool("t2", "click", "{\"id\":3}"); idle()
        assertTrue(scripts(activity.tab.web).last().first.contains("__vector.click(...[3])"))
        // The click's answer is checked only after 700 ms of main-thread time has passed, not
        // straight away.
        pageAnswers("\"нажато: Да\""); later(700)
        assertTrue(toolDone("t2").contains("нажато: Да"))
        app.tool("t3", "navigate", "{\"url\":\"example.com/x\"}"); idle()
        // navigate answers only once the load finishes, and reports the full https address in JSON
        // with slashes escaped.
        load("https://example.com/x")
        assertTrue(toolDone("t3").contains("открыто: https:\\/\\/example.com\\/x"))
        page().setCanGoBack(false)
        app.tool("t4", "back", "{}"); idle()
        assertTrue(toolDone("t4").contains("назад некуда"))
        app.tool("t5", "list_tabs", "{}"); idle()
        // With no title received, the tab's line shows its URL on both sides of the dash.
        assertTrue(toolDone("t5").contains("1. https://example.com/x — https://example.com/x".replace("/", "\\/")))
        app.tool("t6", "run_js", "{\"code\":\"1+1\"}"); idle()
        // run_js evaluates the code in the page, and the value passed to that evaluation's
        // callback becomes the tool's answer.
        scripts(activity.tab.web).last().second!!.onReceiveValue("2"); idle()
        assertEquals("window.__toolDone(\"t6\", \"2\")", toolDone("t6"))
        app.tool("t7", "new_tab", "{\"url\":\"https://n.example/\"}"); idle()
        load("https://n.example/")
        assertTrue(toolDone("t7").contains("новая вкладка: https:\\/\\/n.example\\/"))
        app.tool("t8", "scroll", "{}"); idle()
        // scroll gets no page answer, so after 15 s the tool answers with an error instead of
        // waiting for ever.
        later(15_000)
        assertTrue(toolDone("t8").contains("ошибка: страница не ответила"))
        app.tool("t9", "fly", "{}"); idle()
        // An unknown tool name is answered with an error that names it.
        assertTrue(toolDone("t9").contains("нет инструмента fly"))
    }

    @Test fun voiceScreenshotAndLinksFromThePanel() {
        ready()
        app.voice(); idle()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // Voice input starts speech recognition for ru-RU, and the first recognised text is sent
        // to the panel's __voiceText.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH to "ru-RU", asked.action to asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("привет")))
        idle()
        assertTrue(panelScript("__voiceText").contains("__voiceText(\"привет\")"))
        app.shot("s1"); idle()
        assertTrue(panelScript("__shotDone").endsWith("__shotDone(\"s1\", \"\")"))
        // The ftp link is ignored, true opens a new tab and false loads in the shown tab, so the
        // counts go 1 and then 2.
        app.open("ftp://example.org/", true); idle()
        app.open("https://example.org/", false); idle()
        assertEquals(1 to "https://example.org/", tabs().size to page().lastLoadedUrl)
        app.open("https://example.net/", true); idle()
        assertEquals(2 to "https://example.net/", tabs().size to page().lastLoadedUrl)
    }

    @Test fun callsBeforeReadyWaitAndVisitsAndTabsReachThePanel() {
        load("https://example.org/p")
        // Before ready, visits are held back rather than evaluated in the panel.
        assertFalse(scripts(panelWeb).any { it.first.contains("__visit") })
        ready()
        // Takes the function name between "&& " and "(" from each guarded call of the form
        // window.f && window.f(...).
        val names = scripts(panelWeb).map { it.first.substringAfter("&& ").substringBefore("(") }
        assertEquals(listOf("__visit", "__tabsNow", "__tabsNow"), names.filter { it == "__visit" || it == "__tabsNow" })
        assertTrue(panelScript("__visit").contains("__visit(\"https:\\/\\/example.org\\/p\""))
        // A title that arrives after loading records another visit that carries it.
        page().webChromeClient.onReceivedTitle(activity.tab.web, "Поздний заголовок"); idle()
        assertTrue(panelScript("__visit").contains("\"Поздний заголовок\")"))
        val visits = scripts(panelWeb).count { it.first.contains("__visit") }
        load(ASSETS + "settings.html")
        // Loading a bundled page adds no visit.
        assertEquals(visits, scripts(panelWeb).count { it.first.contains("__visit") })
        app.open("https://two.example/", true); idle()
        activity.closeTab(activity.tab); idle()
        // Closing a tab sends __tabsNow, which lists only the tabs that remain.
        assertTrue(panelScript("__tabsNow").contains("settings.html"))
    }
}
