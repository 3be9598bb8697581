/*
 * Draws an update banner row and a round icon button for the activity's Compose UI. The banner
 * reads the activity's updating flag to pick its wording and calls startUpdate when tapped. Its
 * close control is an IconBtn that clears updateVersion.
 */
package ru.ralbevel.browser

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    // ─────────────────────────────────────────────────────────────────────────
    // UI components
    // ─────────────────────────────────────────────────────────────────────────

    @Composable
    private fun UpdateBanner(c: VectorColors, version: String) {
        // The whole row is the tap target, so a tap anywhere outside the close button calls
        // startUpdate with the shown version. Padding comes after clickable, so the tappable area
        // and ripple cover the padded edges too.
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.accentSoft)
                .clickable { startUpdate(version) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the message all the width left after the action label, spacer and
            // close button, which keeps those at the end of the row.
            Text(
                if (updating) "Скачиваю Вектор $version…"
                else          "Вышел Вектор $version",
                Modifier.weight(1f), color = c.text, fontSize = 14.sp,
            )
            // The action label shows only while no download is running. During a download the
            // message itself switches to the downloading wording instead.
            if (!updating) {
                Text("Обновить", color = c.accentText, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(8.dp))
            // Size 32 with rippleR left at its default takes the plain clickable branch of
            // IconBtn.
            IconBtn(Icons.close, "Скрыть", c.text2, 32) { updateVersion = null }
        }
    }

    @Composable
    private fun IconBtn(
        icon: ImageVector, cd: String, tint: Color, size: Int, rippleR: Int = size,
        onClick: () -> Unit,
    ) {
        // Clipping to CircleShape before clickable keeps the ripple inside a circle of the box
        // size. For example, with size 48 and rippleR 24 the touch target stays 48dp wide while
        // the ripple radius is 12dp.
        Box(
            Modifier
                .size(size.dp)
                .clip(CircleShape)
                .then(
                    // A differing visual size gets a ripple sized to it instead of the touch target
                    if (rippleR == size) Modifier.clickable(onClick = onClick)
                    else Modifier.clickable(
                        indication        = ripple(radius = (rippleR / 2f).dp),
                        interactionSource = null,
                        onClick           = onClick,
                    )
                )
                .semantics { contentDescription = cd },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is always 20dp whatever size is. Its own description is null because the
            // Box semantics already carry cd.
            Icon(icon, null, Modifier.size(20.dp), tint = tint)
        }
    }

}
