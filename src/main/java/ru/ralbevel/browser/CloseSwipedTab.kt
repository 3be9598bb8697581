/*
 * Closes a tab once its swipe-to-dismiss state has left the settled position.
 */
package ru.ralbevel.browser

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue

suspend fun closeSwipedTab(state: SwipeToDismissBoxState, activity: MainActivity, tab: Tab) {
    // Swiping either way closes the tab, since any value other than Settled counts.
    if (state.currentValue != SwipeToDismissBoxValue.Settled) activity.closeTab(tab)
}
