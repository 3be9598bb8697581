/*
 * Launches MainActivity under Robolectric and checks its first screen. StartTest uses a rule that
 * starts the activity with no extras and checks the new tab page with the bottom bar and no toast.
 * RelaunchTest writes saved preferences and builds the launch intent itself. It starts the
 * activity through ActivityScenario, runs the main looper to idle, and only then checks tabs,
 * loaded addresses, toasts and the pairing join.
 */
package ru.ralbevel.browser

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensTheNewTabPageWithTheBottomBar() {
        assertEquals(NEWTAB, shadowOf(rule.activity.tab.web).lastLoadedUrl)
        // The tab counter's description includes the count, so "Вкладки: 1" also proves a single
        // tab.
        for (label in listOf("Назад", "Вперёд", "Помощник", "Вкладки: 1", "Меню")) {
            rule.onNodeWithContentDescription(label).assertIsDisplayed()
        }
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}

/** Starts with saved state and a launch intent, as the system starts the app. */
@RunWith(RobolectricTestRunner::class)
class RelaunchTest {
    /**
     * An empty rule is enough, because each test launches the activity itself with its own intent.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Builds the intent with data only when given, lets posted work finish, runs the checks on the
     * activity, and closes the scenario when they return.
     */
    private fun launch(data: String?, then: (MainActivity) -> Unit) {
        val intent = Intent(context, MainActivity::class.java).setData(data?.let(Uri::parse))
        ActivityScenario.launch<MainActivity>(intent).use { s ->
            shadowOf(Looper.getMainLooper()).idle()
            s.onActivity(then)
        }
    }

    @Test fun savedTabsComeBackALaunchLinkOpensAndAnUpdateIsToldOnce() {
        // Saved tabs are one address per line; commit writes synchronously, so both values are
        // stored before the launch reads them.
        context.getSharedPreferences("MainActivity", 0).edit()
            .putString("tabs", "https://a.example/\nhttps://b.example/").putString("version", "0.9").commit()
        launch("https://c.example/") { a ->
            compose.onNodeWithContentDescription("Вкладки: 3").assertExists()
            assertEquals("https://c.example/", shadowOf(a.tab.web).lastLoadedUrl)
        }
        // A saved version that differs from the running one brings one toast, and the running
        // version is stored so the next start stays quiet.
        assertEquals("Вектор обновлён до 1.0", ShadowToast.getTextOfLatestToast())
        assertEquals("1.0", context.getSharedPreferences("MainActivity", 0).getString("version", null))
    }

    @Test fun aPairingLinkJoinsThroughThePanelAndOpensSyncSettings() {
        launch("https://share.host.example/pair#k1") { a ->
            compose.onNodeWithContentDescription("Вкладки: 1").assertExists()
            val aiWeb = privateField<android.webkit.WebView>(a, "aiWeb")
            val app = shadowOf(aiWeb).getJavascriptInterface("VectorApp") as MainActivity.AppBridge
            // The join is only looked for after ready(), and the panel's "ok" answer then loads
            // sync settings into the shown tab.
            app.ready(); shadowOf(Looper.getMainLooper()).idle()
            val js = scripts(aiWeb).first { it.first.contains("sync-join") }.first
            assertTrue(js, js.contains("share.host.example") && js.contains("pair#k1"))
            app.reply(cmdId(js), "{\"ok\":true}")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("https://appassets.androidplatform.net/assets/ext/settings.html#sync", shadowOf(a.tab.web).lastLoadedUrl)
        }
    }
}
