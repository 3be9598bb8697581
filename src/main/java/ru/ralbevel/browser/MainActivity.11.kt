/*
 * Companion helpers run find-in-page on the activity's current tab, stepping through or clearing
 * matches, and draw the find bar's input with a placeholder hint.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Both steppers differ only in the flag passed to findNext.
         */
        private fun findPrevious(activity: MainActivity) = activity.tab.web.findNext(false)
        private fun findNext(activity: MainActivity) = activity.tab.web.findNext(true)
        /**
         * Clears the finding flag, then the tab's match highlights.
         */
        private fun closeFind(activity: MainActivity) {
            activity.finding = false
            activity.tab.web.clearMatches()
        }

        /** Find bar input decoration: shows a hint while the query is empty, then the field itself. */
        @Composable
        fun findBarBox(colors: VectorColors, state: MutableState<String>, inner: @Composable () -> Unit) {
            Box(contentAlignment = Alignment.TopStart) {
                // The hint shows only while the query is empty; inner draws after it, so the field
                // sits on top.
                if (state.value.isEmpty())
                    Text("Найти на странице", color = colors.text2, fontSize = 15.sp)
                inner()
            }
        }
    }
}
