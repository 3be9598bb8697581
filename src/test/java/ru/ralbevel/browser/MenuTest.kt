/*
 * Exercises the menu sheet through the AppTest helpers: each test opens it with the "Меню"
 * description and presses an entry. It then checks what the shown tab's WebView loaded, how many
 * tabs exist, which activity was started, or which toast appeared. Bookmark queries to the panel
 * (__isBm, __toggleBm) are answered by hand with answerTo, so the test decides the bookmark state.
 * The find bar test reaches the WebView's find listener through a private field.
 */
package ru.ralbevel.browser

import android.app.DownloadManager
import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MenuTest : AppTest() {
    /**
     * Library sections open as this page with the section as its fragment, e.g. "history" gives
     * ASSETS + "library.html#history".
     */
    private val lib = ASSETS + "library.html#"

    @Test fun menuShowsThePageWithItsBookmarkStarAndShares() {
        ready()
        load("https://www.example.org/a")
        page().webChromeClient.onReceivedTitle(activity.tab.web, "Пример")
        click("Меню")
        // The bookmark query carries the page address JSON-escaped, with each slash written as \/,
        // so the test matches that exact form.
        assertTrue(panelScript("__isBm").contains("__isBm(\"https:\\/\\/www.example.org\\/a\")"))
        answerTo("__isBm", "false")
        for (text in listOf("П", "Пример", "example.org")) rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).assertExists()
        click("Добавить в закладки")
        // Answering the toggle with "true" makes the app report the page as added, which the toast
        // checks.
        answerTo("__toggleBm", "true")
        assertEquals("Добавлено в закладки", ShadowToast.getTextOfLatestToast())
        click("Меню")
        answerTo("__isBm", "true")
        click("Поделиться")
        // Share wraps an ACTION_SEND intent in a chooser, and the page address travels as
        // EXTRA_TEXT.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertEquals("https://www.example.org/a", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun libraryTilesOpenTheirSectionInALibraryTab() {
        load("https://example.org/")
        click("Меню"); click("История")
        assertEquals(2, tabs().size)
        assertEquals(lib + "history", page().lastLoadedUrl)
        for (section in listOf("Закладки" to "bookmarks", "Пароли" to "passwords", "Устройства" to "devices")) {
            // Reloading the library address keeps the library tab shown, so the next menu press
            // starts from it and must reuse that tab instead of adding a third.
            load(page().lastLoadedUrl)
            click("Меню"); click(section.first)
            assertEquals(lib + section.second, page().lastLoadedUrl)
        }
        assertEquals(2, tabs().size)
    }

    /**
     * The first press opens the atlas in a new tab; after that tab moves to /map and another tab
     * opens, the second press must return to the atlas tab at its current address, and the count
     * of 3 shows no fourth tab was made.
     */
    @Test fun atlasSwitchesToItsTabOrOpensOne() {
        click("Меню"); click("Атлас")
        assertEquals("https://atlas.browser.example/", page().lastLoadedUrl)
        load("https://atlas.browser.example/map")
        app.open("https://example.org/", true); idle()
        click("Меню"); click("Атлас")
        assertEquals("https://atlas.browser.example/map", activity.tab.url)
        assertEquals(3, tabs().size)
    }

    @Test fun downloadsOpenTheSystemScreenAndPageDownloadsGoToDownloadManager() {
        click("Меню"); click("Скачивания")
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)
        // The menu entry and app.downloads() both lead to the system downloads screen.
        app.downloads(); idle()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)
        // A page download becomes DownloadManager request 0, carrying the address, the MIME type,
        // the page's User-Agent as a header, and the file name from Content-Disposition as the end
        // of the destination.
        page().downloadListener.onDownloadStart("https://example.org/f.pdf", "UA/1", "attachment; filename=\"doc.pdf\"", "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(dm.getRequest(0))
        assertEquals("https://example.org/f.pdf", request.uri.toString())
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        assertTrue(request.destination.toString().endsWith("doc.pdf"))
    }

    @Test fun findBarSearchesCountsAndCloses() {
        click("Меню"); click("Найти")
        val field = rule.onNode(hasSetTextAction())
        // The field takes focus as soon as the bar opens, so typing needs no extra tap.
        field.assertIsFocused()
        field.performTextInput("кот"); idle()
        // The WebView hands matches to the listener that the find bar installed.
        val listener = privateField<WebView.FindListener>(activity.tab.web, "mFindListener")
        // Arguments are active match index, match count and whether counting is done; the index
        // starts at 0, so 0 of 3 is shown as "1 из 3", while a count of 0 shows just "0".
        listener.onFindResultReceived(0, 3, true); idle()
        rule.onNodeWithText("1 из 3").assertExists()
        listener.onFindResultReceived(0, 0, true); idle()
        rule.onNodeWithText("0").assertExists()
        click("Следующее"); click("Предыдущее")
        click("Закрыть поиск")
        // Closing the bar brings the bottom bar back, which the tab counter shows.
        rule.onNodeWithContentDescription("Вкладки: 1").assertExists()
    }

    @Test fun settingsOpenInTheTabTheMenuWasOpenedOn() {
        // Settings must load into the tab the menu was opened on, so the count stays at 1.
        load("https://example.org/")
        click("Меню"); click("Настройки")
        assertEquals(ASSETS + "settings.html", page().lastLoadedUrl)
        assertEquals(1, tabs().size)
    }
}
