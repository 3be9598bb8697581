/*
 * Builds the browser's single Compose screen, picking a light or dark palette from the system
 * setting. Activity-level state decides what is drawn: the overlay flags, the current tab and a
 * pending update version. The tab switcher replaces the page UI entirely. Otherwise the current
 * tab's WebView fills a column that ends with the find bar or the bottom bar. The menu and AI
 * sheets are drawn last, so they sit above everything else.
 */
package ru.ralbevel.browser

import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

class MainActivity : ComponentActivity() {

    @Composable
    private fun App() {
        val dark = isSystemInDarkTheme()
        val colors = if (dark) darkColors else lightColors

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
}
