/*
 * Provides tab-card handlers, a letter tile for pages and the menu bottom sheet. Handlers act on
 * the activity passed in. MenuSheet reads the current tab, reruns checkBookmark when its url
 * changes, and hands the sheet body to menuSheetLambda273.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Calls select(i) on the given activity first, then setShowTabs(false).
     */
    private fun tabCardLambda226(activity: MainActivity, i: Int): Unit {
        activity.select(i)
        activity.setShowTabs(false)
        return Unit
    }

    /**
     * Sets the accessibility label to the fixed prefix followed by s.
     */
    private fun tabCardLambda228(s: String, semantics: SemanticsPropertyReceiver): Unit {
        semantics.contentDescription = "Открыть вкладку: " + s
        return Unit
    }

    private fun tabCardLambda230(activity: MainActivity, tab: Tab): Unit {
        activity.closeTab(tab)
        return Unit
    }

    /**
     * Плитка с первой буквой заголовка на цвете из палитры tiles.
     */
    @Composable
    private fun PageLetter(colors: VectorColors, index: Int, title: String, size: Int, radius: Int, fontSize: Int) {
        // Tiles are picked cyclically: with 5 tiles, index 7 uses tile 7 % 5 = 2. tiles must be
        // non-empty, since a zero size makes the remainder throw.
        val (bg, fg) = colors.tiles.get(index % colors.tiles.size)
        Box(modifier = Modifier.size(size.dp).background(bg, RoundedCornerShape(radius.dp)), contentAlignment = Alignment.Center) {
            // Upper-casing with Locale.ROOT keeps the letter independent of the device language.
            // An empty title gives an empty tile.
            Text(title.take(1).uppercase(Locale.ROOT), color = fg, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * Bottom sheet меню.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun MenuSheet(colors: VectorColors) {
        val tab = getTab()

        // Перепроверяем закладку при смене url вкладки.
        androidx.compose.runtime.LaunchedEffect(tab.url) { checkBookmark() }

        val surface = colors.surface
        val scrim = colors.scrim
        val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)

        // Dismissing the sheet only calls setShowMenu(false).
        ModalBottomSheet(
            onDismissRequest = { setShowMenu(false) },
            shape = shape,
            containerColor = surface,
            scrimColor = scrim,
            dragHandle = { Handle(colors) },
        ) { menuSheetLambda273(this@MainActivity, tab, colors, this) }
    }
}
