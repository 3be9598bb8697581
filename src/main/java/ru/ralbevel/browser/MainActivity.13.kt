/*
 * Draws a tab overview screen with Jetpack Compose: a two-column grid of tab cards, a header with
 * the open-tab count, a footer hint, and a bottom button that asks for confirmation before closing
 * every tab. The tabs live in a snapshot state list owned by the activity, so changing the list
 * recomposes both the grid and the count. TabsScreen builds the layout and owns the dialog flag.
 * tabsGrid fills the grid and sends each card's select and close actions back to activity methods
 * by list position.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {
    /**
     * A snapshot state list: composables that read it, including the count text and the grid
     * items, recompose whenever tabs are added or removed.
     */
    private val tabs = mutableStateListOf<Tab>()

    companion object {
        // A weak reference does not keep the activity from being garbage-collected, so readers
        // must handle both a null holder and a cleared referent.
        var live: WeakReference<MainActivity>? = null
    }

    @Composable
    private fun TabsScreen(colors: VectorColors) {
        // Whether the "close all tabs" confirmation dialog is shown
        var confirmCloseAll by remember { mutableStateOf(false) }

        // The dialog exists only while the flag is true; back or an outside tap runs
        // onDismissRequest and clears it, and only the confirm button calls closeAllTabs.
        if (confirmCloseAll) {
            AlertDialog(
                onDismissRequest = { confirmCloseAll = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmCloseAll = false
                            closeAllTabs()
                        },
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            // The description is set explicitly and repeats the visible label, so
                            // accessibility services announce the same text that is shown.
                            contentDescription = "Закрыть все"
                        },
                    ) {
                        Text("Закрыть все", color = colors.accentText)
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { confirmCloseAll = false },
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            contentDescription = "Отмена"
                        },
                    ) {
                        Text("Отмена", color = colors.text2)
                    }
                },
            )
        }

        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the grid all height left after the Row, which keeps the close-all
            // button pinned to the bottom edge.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
            ) {
                tabsGrid(this@MainActivity, colors)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // This button only raises the confirmation flag; the tabs are closed from the
                // dialog's confirm action.
                TextButton(
                    onClick = { confirmCloseAll = true },
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        contentDescription = "Закрыть все"
                    },
                ) {
                    Text("Закрыть все", color = colors.accentText)
                }
            }
        }
    }

    /**
     * Header and footer use GridItemSpan(2) so each fills a whole row of the two-column grid
     * rather than one cell.
     */
    private fun LazyGridScope.tabsGrid(activity: MainActivity, colors: VectorColors) {
        item(
            span = { GridItemSpan(2) },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Вкладки",
                    color = colors.text,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Reads tabs.size during composition, so with three tabs it shows "3 открыто" and
                // updates when the list changes.
                Text(
                    text = "${activity.tabs.size} открыто",
                    color = colors.text2,
                    fontSize = 14.sp,
                )
            }
        }
        // Keying by tab.id ties each card's composition state to its tab rather than its slot, so
        // ids must be unique, because a lazy grid rejects duplicate keys. Select and close pass
        // the index captured when the item was composed, and active is true only for the card
        // whose index equals activeTabIndex.
        itemsIndexed(
            activity.tabs,
            key = { _, tab -> tab.id },
        ) { index, tab ->
            TabCard(
                tab = tab,
                active = index == activity.activeTabIndex,
                colors = colors,
                onSelect = { activity.selectTab(index) },
                onClose = { activity.closeTab(index) },
            )
        }
        item(
            span = { GridItemSpan(2) },
        ) {
            // Centered across both columns with a small top gap under the last row of cards.
            Text(
                text = "Смахните карточку в сторону, чтобы закрыть",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                color = colors.text2,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

}
