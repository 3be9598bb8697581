/*
 * Composable pieces for the activity's bottom key bar, all drawn from the activity's own state.
 * The badge reads the tab list during composition, so it is redrawn whenever tabs are added or
 * removed. Keys must be placed inside a Row because each key claims an equal weight share there.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * A weak reference lets static code reach the activity without keeping it alive after
         * destruction. It starts null, and get() can return null once the activity has been
         * collected.
         */
        var live: WeakReference<MainActivity>? = null
    }

    /**
     * This is a snapshot list, so any composable that reads it, such as the badge's size read,
     * recomposes when entries change.
     */
    private val tabs: SnapshotStateList<Tab> = mutableStateListOf()

    @Composable
    private fun BadgeContent(
        colors: VectorColors,
    ) {
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .border(1.8.dp, colors.icon, RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The count stays on one clipped line. Three digits, such as 100, may be cut off
                // at the 22 dp frame rather than wrapping.
                Text(
                    text = tabs.size.toString(),
                    color = colors.icon,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
        }
    }

    @Composable
    private fun MenuIcon(colors: VectorColors) {
        // With a null content description the icon is decorative, so accessibility text comes from
        // whatever wraps it.
        Icon(Icons.Menu, null, Modifier.size(24.dp), tint = colors.icon)
    }

    // Weighted key with an icon above a one-line label; dimmed and not clickable when disabled.
    @Composable
    private fun RowScope.PultKey(
        colors: VectorColors,
        label: String,
        description: String = label,
        enabled: Boolean = true,
        onClick: () -> Unit,
        icon: @Composable () -> Unit,
    ) {
        // Clip comes before clickable so the press feedback stays inside the 16 dp rounded
        // corners. Alpha dims the icon and the label together. The semantics block sets
        // description as the key's spoken text, and description defaults to label.
        Column(
            Modifier
                .weight(1f)
                .height(56.dp)
                .alpha(if (enabled) 1f else 0.4f)
                .clip(RoundedCornerShape(16.dp))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = description },
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            icon()
            Text(
                label,
                color = colors.text2,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }

    /**
     * Passes true to setShowMenu and returns whatever that call returns.
     */
    private fun openMenu() = setShowMenu(true)
}
