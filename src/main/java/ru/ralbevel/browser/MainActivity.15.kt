/*
 * Renders one browser tab as a tappable card: a header row with the page letter, the title and a
 * close button, then a 170 dp preview area. Tapping the card passes its index to switchTab, and
 * the close button passes the tab object itself to closeTab. The accent border is drawn only while
 * the card's index equals current, so the highlight follows current on every recomposition.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    // Draws one tab card with its header row, its thumbnail or placeholder bars, and its close button.
    @Composable private fun TabCard(colors: VectorColors, index: Int, tab: Tab) {
        val shape = RoundedCornerShape(20.dp)
        // A blank title falls back to the new-tab label when the URL lies under the app's bundled
        // assets ext path; any other blank-titled tab shows its raw URL instead.
        val title = tab.title.ifBlank {
            if (tab.url.startsWith("https://appassets.androidplatform.net/assets/ext/")) "Новая вкладка" else tab.url
        }
        // Clipping comes first so the background is cut to the rounded shape. The semantics label
        // reuses the same resolved title that the header row shows.
        Column(
            Modifier
                .clip(shape)
                .background(colors.surface)
                .then(if (index == current) Modifier.border(2.dp, colors.accent, shape) else Modifier)
                .clickable(role = Role.Button) { switchTab(index) }
                .semantics { contentDescription = title }
        ) {
            // строка-заголовок: буква страницы, название и кнопка закрытия
            Row(
                Modifier.height(48.dp).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                PageLetter(colors, index, title, 18, 5, 10)
                // With weight(1f) the title takes only the space left between the letter and the
                // close button, so a long title is cut to one ellipsized line instead of pushing
                // the button off the card.
                Text(
                    title, Modifier.weight(1f), color = colors.text, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                IconBtn(Icons.close, "Закрыть вкладку", colors.text2, 44, 36) {
                    closeTab(tab)
                }
            }
            // превью во всю ширину карточки, когда страница уже открывалась.
            Box(
                Modifier.fillMaxWidth().height(170.dp).background(colors.thumb),
                contentAlignment = Alignment.TopStart
            ) {
                // Reading thumb once into a val lets the null check smart-cast it for Image and
                // keeps both uses on the same value.
                val thumb = tab.thumb
                if (thumb != null) {
                    Image(
                        thumb,
                        null,
                        Modifier.fillMaxSize(),
                        // Обрезаем, сохраняя верх страницы.
                        contentScale = ContentScale.Crop,
                        alignment = Alignment.TopCenter
                    )
                } else {
                    // без превью — полосы-заглушки
                    Column(
                        Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The three placeholder bars span 60%, 85% and 40% of the padded width.
                        // Each is 8 dp tall with 8 dp gaps, so together they fill about 40 dp of
                        // the box.
                        for (width in listOf(0.6f, 0.85f, 0.4f)) {
                            Box(
                                Modifier.fillMaxWidth(width).height(8.dp)
                                    .clip(RoundedCornerShape(4.dp)).background(colors.bar)
                            )
                        }
                    }
                }
            }
        }
    }
}
