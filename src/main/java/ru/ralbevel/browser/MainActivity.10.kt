/*
 * Draws the browser's find-in-page bar in Compose. Every keystroke in the field searches the
 * current tab's web view, and a counter beside the field shows findCount. The arrow buttons step
 * through the matches, and the close button clears their highlighting.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    // Find-in-page bar: search field, match count and previous, next and close buttons.
    @Composable
    private fun FindBar(c: VectorColors) {
        // The query is kept with remember, so it survives recomposition but starts empty each time
        // the bar enters composition.
        var query by remember { mutableStateOf("") }
        val fr = remember { FocusRequester() }
        // Keyed on Unit, this runs once when the bar appears. Effects run after composition, so
        // the requester is already attached to the field below and focus lands there at once.
        LaunchedEffect(Unit) {
            fr.requestFocus()
        }
        Column(
            Modifier.fillMaxWidth().background(c.toolbar)
        ) {
            HorizontalDivider(thickness = 1.dp, color = c.line)
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().height(64.dp).padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(24.dp)).background(c.surface2)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BasicTextField(
                        value = query,
                        onValueChange = { q -> query = q; tab.web.findAllAsync(q) },
                        textStyle = TextStyle(c.text, 15.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(c.accentText),
                        modifier = Modifier.weight(1f).focusRequester(fr),
                        decorationBox = { inner ->
                            Box { if (query.isEmpty()) Text("Найти на странице", color = c.text3, fontSize = 14.sp); inner() }
                        }
                    )
                    // An empty query shows an empty string here instead of findCount.
                    Text(if (query.isEmpty()) "" else findCount, color = c.text2, fontSize = 13.sp)
                }
                // Passing false steps backward to the previous match, and true on the next line
                // steps forward.
                IconBtn(Icons.up, "Предыдущее", c.icon, 44) { tab.web.findNext(false) }
                IconBtn(Icons.down, "Следующее", c.icon, 44) { tab.web.findNext(true) }
                // This only clears the highlighted matches and leaves the query text in the field.
                IconBtn(Icons.close, "Закрыть поиск", c.icon, 44) { tab.web.clearMatches() }
            }
        }
    }

}
