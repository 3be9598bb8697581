/*
 * Shows one tab card in a lazy grid, wrapped in a swipe-to-dismiss box so that a swipe closes that
 * tab.
 */
package ru.ralbevel.browser

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun LazyGridItemScope.TabGridItem(items: List<Tab>, activity: MainActivity, colors: VectorColors, index: Int) {
    val tab = items[index]
    val state = rememberSwipeToDismissBoxState()
    // The effect is keyed on currentValue, so it runs again each time the swipe state changes; the
    // first run, while Settled, does nothing.
    LaunchedEffect(state.currentValue) { closeSwipedTab(state, activity, tab) }
    // The empty background means nothing is drawn behind the card while it is being dragged.
    SwipeToDismissBox(state, backgroundContent = {}) {
        activity.TabCard(colors, index, tab)
    }
}
