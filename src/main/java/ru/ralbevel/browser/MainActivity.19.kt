/*
 * Shows the shared aiWeb WebView in a modal bottom sheet whose height animates between two
 * fractions of the screen height. Tapping the drag handle flips aiExpanded, dismissing clears
 * showAi, and aiWeb must be assigned before the sheet first composes.
 */
package ru.ralbevel.browser

import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

class MainActivity : ComponentActivity() {
    /**
     * Being lateinit, reading it before assignment throws instead of yielding null.
     */
    private lateinit var aiWeb: WebView

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun AiSheet(colors: VectorColors) {
        // For an 800dp-tall screen the WebView grows from 624dp to 736dp when expanded.
        val frac by animateFloatAsState(if (aiExpanded) 0.92f else 0.78f, label = "ai")
        // Passing true skips the partially expanded stop, so the sheet opens fully.
        ModalBottomSheet(onDismissRequest = { showAi = false },
            sheetState = rememberModalBottomSheetState(true),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            containerColor = colors.surface, scrimColor = colors.scrim,
            dragHandle = { Box(Modifier.clickable { aiExpanded = !aiExpanded }) { Handle(colors) } }
        ) {
            val h = LocalConfiguration.current.screenHeightDp
            // The shared WebView is detached from any previous parent before being reused here
            AndroidView(factory = { (aiWeb.parent as? ViewGroup)?.removeView(aiWeb); aiWeb },
                modifier = Modifier.fillMaxWidth().height((h * frac).dp).imePadding().navigationBarsPadding())
        }
        // Keyed on Unit, this runs tabChanged once per appearance of the sheet, not on
        // recompositions such as expand toggles.
        LaunchedEffect(Unit) { tabChanged() }
    }
}
