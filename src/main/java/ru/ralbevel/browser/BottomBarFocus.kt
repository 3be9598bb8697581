/*
 * Moves keyboard focus to the bottom bar's focus requester.
 */
package ru.ralbevel.browser

import androidx.compose.ui.focus.FocusRequester

suspend fun requestBottomBarFocus(focus: FocusRequester) {
    focus.requestFocus()
}
