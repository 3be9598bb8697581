/*
 * Renders the browser's tab switcher: a two-column grid of cards built from the observable tabs
 * list, with a bottom bar drawn over the grid. Because tabs is a snapshot state list, adding or
 * removing a tab recomposes both the grid and the check that shows or hides the close-all button.
 * Tapping a card's preview or its URL calls activateTab and then setUi. The bar's buttons call
 * openNewTab, closeAllRegularTabs and enterIncogniw, and each card's close link calls closeTab.
 * Closing all tabs goes through a confirmation dialog, driven by a remembered flag that the bar
 * button sets and every way out of the dialog clears.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {

    companion object {
        /** Живая Activity. */
        @Volatile
        var live: WeakReference<MainActivity>? = null
    }

    /** Открытые вкладки. */
    private val tabs = mutableStateListOf<Tab>()

    /** Экран вкладок: сетка открытых вкладок и нижняя панель с кнопками. */
    @Composable
    private fun TabsScreen(t: VectorColors) {
        // The flag is held in remember, so it survives recompositions of TabsScreen but starts
        // again at false when the screen re-enters composition.
        var confirmCloseAll by remember { mutableStateOf(false) }
        if (confirmCloseAll) {
            // Closing the tabs and clearing the flag run as one action, so the dialog leaves the
            // composition in the same step that closes the tabs.
            val closeAll = {
                closeAllRegularTabs()
                confirmCloseAll = false
            }
            // A tap outside the dialog, back navigation (through onDismissRequest) and Cancel all
            // just clear the flag and close nothing.
            AlertDialog(
                onDismissRequest = { confirmCloseAll = false },
                confirmButton = {
                    TextButton(onClick = closeAll) { Text("Закрыть") }
                },
                dismissButton = { TextButton(onClick = { confirmCloseAll = false }) { Text("Отмена") } },
                title = { Text("Закрыть все вкладки?") },
                text = { Text("Обычные вкладки будут закрыты. Инкогнито-вкладки не пострадают.") },
                containerColor = t.surface,
                titleContentColor = t.text,
                textContentColor = t.text2,
            )
        }
        // The same value sets the grid's bottom padding and the bar's row height, so changing it
        // in one place keeps the last cards clear of the bar.
        val bottomBarHeight = 64.dp
        Box(Modifier.fillMaxSize().statusBarsPadding()) {
            // The grid fills the whole box under the bar. Its bottom content padding of 64 + 32 =
            // 96 dp lets the last row scroll above the 64 dp bar and its 1 dp divider, with space
            // to spare.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = bottomBarHeight + 32.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Emits one card per entry in tabs, in list order.
                items(tabs) { tab ->
                    Card(colors = CardDefaults.cardColors(containerColor = t.surface), shape = RoundedCornerShape(16.dp)) {
                        Column(Modifier.padding(10.dp)) {
                            // The preview box and the URL line run the same click action: activate
                            // this tab by id, then pass setUi a copy of ui with tabs set to false.
                            Box(
                                Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(12.dp))
                                    .background(t.bg).clickable { activateTab(tab.id); setUi(ui.copy(tabs = false)) }
                            )
                            Text(tab.title, maxLines = 2, modifier = Modifier.padding(top = 8.dp))
                            Text(
                                tab.url,
                                maxLines = 1,
                                color = t.text3,
                                modifier = Modifier.padding(top = 4.dp).clickable { activateTab(tab.id); setUi(ui.copy(tabs = false)) },
                            )
                            // Closes only this card's tab, by id, and with no confirmation, unlike
                            // the close-all path.
                            Text(
                                "Закрыть",
                                color = t.err,
                                modifier = Modifier.padding(top = 8.dp).clickable { closeTab(tab.id) },
                            )
                        }
                    }
                }
            }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(t.surface),
            ) {
                androidx.compose.material3.HorizontalDivider(thickness = 1.dp, color = t.line)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .height(bottomBarHeight)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The two weight(1f) side boxes split the leftover width equally, so the
                    // new-tab pill stays centred whether or not the close-all button is shown.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // Close-all appears only when there are at least two tabs. With a single
                        // tab, the left box stays empty but still takes its half of the spare
                        // width.
                        if (tabs.size > 1) {
                            // heightIn(min = 44.dp) keeps the touch target tall even though the 12
                            // sp label is small.
                            TextButton(
                                onClick = { confirmCloseAll = true },
                                modifier = Modifier
                                    .heightIn(min = 44.dp)
                                    .semantics { role = Role.Button },
                                contentPadding = PaddingValues(horizontal = 4.dp),
                            ) {
                                Text(
                                    "Закрыть все",
                                    color = t.err,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // The same string serves as both the visible label and the contentDescription.
                    val newTabLabel = "＋ Новая вкладка"
                    // Modifier order matters here. clip comes before background so the fill is
                    // rounded. clickable follows them, so the whole pill is the touch target.
                    // padding comes last, so the horizontal space is added inside the clickable
                    // area.
                    val newTabModifier = Modifier
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(t.accent)
                        .clickable(role = Role.Button) { openNewTab("about:blank") }
                        .semantics { contentDescription = newTabLabel }
                        .padding(horizontal = 12.dp)
                    Box(
                        modifier = newTabModifier,
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            newTabLabel,
                            color = t.onAccent,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        // Calls openNewTab with the same about:blank URL as the centre button,
                        // then enterIncogniw, in that order.
                        TextButton(
                            onClick = { openNewTab("about:blank"); enterIncogniw() },
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .semantics { role = Role.Button },
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) {
                            Text(
                                "Инкогнито",
                                color = t.text,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }

}
