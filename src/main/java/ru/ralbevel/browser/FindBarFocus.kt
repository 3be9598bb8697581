/*
 * Focuses the find bar and sets the active tab's WebView to report its match counter to the
 * activity.
 */
package ru.ralbevel.browser

import androidx.compose.ui.focus.FocusRequester

suspend fun requestFindBarFocus(focus: FocusRequester, activity: MainActivity) {
    focus.requestFocus()
    // The match index is zero-based, so active 0 and total 3 shows "1 из 3", and no matches shows
    // "0".
    activity.tab.web.setFindListener { active, total, _ ->
        activity.findCount = if (total == 0) "0" else "${active + 1} из $total"
    }
}
