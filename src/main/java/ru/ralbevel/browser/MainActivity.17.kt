/*
 * Builds the browser's three-dot menu sheet as a scrolling Compose column, taking state and
 * actions from the MainActivity passed in. Web tabs get a header card with page letter, title,
 * host, bookmark star and share button. Two rows of four tiles always appear, and translation and
 * notes rows follow only for web tabs. Every button passes the activity, and the tab where needed,
 * to a top-level function.
 */
package ru.ralbevel.browser

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    companion object {
        @Volatile
        var live: java.lang.ref.WeakReference<MainActivity>? = null
    }
}

/**
 * Полноценный «трёхточечный» шторка-меню:
 * шапка с адресом и избранным + плиточная сетка иконочных действий.
 */
@Composable
fun ColumnScope.menuSheetContent(activity: MainActivity, tab: Tab, colors: VectorColors) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Computed once so the header card and the bottom rows appear or vanish together for the
        // same tab.
        val web = activity.isWeb(tab.url)
        // Шапка с текущим адресом и pin'ом в закладках
        if (web) {
            val host = Uri.parse(tab.url).host?.removePrefix("www.") ?: tab.url
            Row(
                Modifier.fillMaxWidth()
                    .background(colors.surface2, RoundedCornerShape(20.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank title falls back to the host here and in the title Text below, so the
                // letter and the heading always match.
                activity.PageLetter(colors, activity.current, tab.title.ifBlank { host }, 40, 11, 18)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column only the width left after the buttons. Long
                // titles then ellipsize instead of pushing the 44-sized buttons out of the row.
                Column(Modifier.weight(1f)) {
                    Text(tab.title.ifBlank { host }, color = colors.text, fontSize = 15.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(host, color = colors.text2, fontSize = 13.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
                // Icon, description and tint all read bookmarkedNow, so they switch together after
                // toggleBookmark.
                val star = if (activity.bookmarkedNow) Icons.starOn else Icons.star
                activity.IconBtn(
                    star,
                    if (activity.bookmarkedNow) "Убрать из закладок" else "Добавить в закладки",
                    if (activity.bookmarkedNow) colors.accentText else colors.icon,
                    44,
                ) { toggleBookmark(activity) }
                activity.IconBtn(Icons.share, "Поделиться", colors.icon, 44) { shareTab(activity, tab) }
            }
        }

        // Плитки в 4 колонки, 2 ряда.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Each tile receives the enclosing RowScope as its first argument.
            activity.MenuTile(this, colors, Icons.clock, "История") { openHistory(activity) }
            activity.MenuTile(this, colors, Icons.star, "Закладки") { openBookmarks(activity) }
            activity.MenuTile(this, colors, Icons.key, "Пароли") { openPasswords(activity) }
            activity.MenuTile(this, colors, Icons.devices, "Устройства") { openDevices(activity) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            activity.MenuTile(this, colors, Icons.apps, "Атлас") { openAtlas(activity) }
            activity.MenuTile(this, colors, Icons.download, "Скачивания") { openDownloads(activity) }
            activity.MenuTile(this, colors, Icons.search, "Найти") { openSearch(activity) }
            // Settings is the only tile whose action also receives the tab.
            activity.MenuTile(this, colors, Icons.sliders, "Настройки") { openSettings(activity, tab) }
        }

        if (web) {
            // The label follows tab.translated, so the same row either translates the page or
            // restores the original.
            activity.MenuRow(colors, Icons.translate,
                if (tab.translated) "Показать оригинал" else "Перевести на русский") {
                toggleTranslation(activity, tab)
            }
            activity.MenuRow(colors, Icons.note, "Правки для Claude") {
                openClaudeRules(activity)
            }
        }
    }
}
