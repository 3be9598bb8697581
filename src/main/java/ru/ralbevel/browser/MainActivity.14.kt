/*
 * Provides pieces of a tab-switcher screen: text labels for its close-all and done buttons,
 * accessibility descriptions for its new-tab and done controls, and actions that open a home tab
 * or call setShowTabs(false) on the activity passed in.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    @Composable
    private fun RowScope.CloseAllLabel(colors: VectorColors) {
        Text("Закрыть все", color = colors.text2, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    /**
     * Calls newTab with HomeUrl first, then setShowTabs(false), so the tab list is hidden only
     * after the new tab has been requested.
     */
    private fun openNewTab(activity: MainActivity) {
        activity.newTab(HomeUrl)
        activity.setShowTabs(false)
    }

    /**
     * Gives the new-tab control its screen-reader label.
     */
    private fun setNewTabDescription(sem: SemanticsPropertyReceiver) {
        sem.contentDescription = "Новая вкладка"
    }

    private fun hideTabs(activity: MainActivity) {  activity.setShowTabs(false) }

    private fun setDoneDescription(sem: SemanticsPropertyReceiver) {
        sem.contentDescription = "Готово"
    }

    @Composable
    private fun RowScope.DoneLabel(colors: VectorColors) {
        Text("Готово", color = colors.accentText, fontSize = 14.sp)
    }

}

/**
 * The page opened by openNewTab for every new tab.
 */
private const val HomeUrl = "https://appassets.androidplatform.net/assets/ext/newtab.html"
