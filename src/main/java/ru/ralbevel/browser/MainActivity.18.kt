/*
 * Keeps a Compose-observed list of tabs and routes choices from the overflow menu to browser
 * actions. Each handler hides the menu through setShowMenu(false) before acting, so the sheet is
 * already dismissed when the action switches tabs, opens a library section or launches another
 * activity. openAtlas reuses an existing Atlas tab rather than adding a second one. Handle,
 * MenuTile and MenuRow are the composable pieces of the menu sheet, all coloured from the
 * VectorColors palette passed in.
 */
package ru.ralbevel.browser

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Null until assigned, and because it is weak, get() can also return null once the
         * activity has been collected, so readers must check both cases.
         */
        var live: WeakReference<MainActivity>? = null
    }

    // ── compose state
    private val tabs = mutableStateListOf<Tab>()

    // ── menu actions: each closes the menu first

    private fun toggleBookmarkFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        activity.toggleBookmark()
        return Unit
    }

    private fun shareFromMenu(activity: MainActivity, tab: Tab): Unit {
        activity.setShowMenu(false)
        // Wraps ACTION_SEND in a chooser so the user picks the target app every time; only the
        // tab's URL is sent, as plain text.
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tab.url),
                "Поделиться"
            )
        )
        return Unit
    }

    private fun openHistoryFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        // openLibrary selects its section by string key, and these four handlers differ only in
        // that key, so each key must match a section openLibrary recognises.
        activity.openLibrary("history")
        return Unit
    }

    private fun openBookmarksFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        activity.openLibrary("bookmarks")
        return Unit
    }

    private fun openPasswordsFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        activity.openLibrary("passwords")
        return Unit
    }

    private fun openDevicesFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        activity.openLibrary("devices")
        return Unit
    }

    private fun openAtlasFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        activity.openAtlas()
        return Unit
    }

    private fun openDownloadsFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        activity.openDownloads()
        return Unit
    }

    private fun findFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        // Only raises the finding flag; what that flag shows is decided by the code that reads it.
        activity.setFinding(true)
        return Unit
    }

    private fun openSettingsFromMenu(activity: MainActivity, tab: Tab): Unit {
        activity.setShowMenu(false)
        // Navigates the given tab's own web view, replacing its current page, instead of opening a
        // new tab.
        tab.web.loadUrl("https://appassets.androidplatform.net/assets/ext/settings.html")
        return Unit
    }

    private fun translateFromMenu(activity: MainActivity, tab: Tab): Unit {
        activity.setShowMenu(false)
        // The tab is passed through, so translation is toggled for the tab the menu was opened on.
        activity.toggleTranslate(tab)
        return Unit
    }

    private fun feedbackFromMenu(activity: MainActivity): Unit {
        activity.setShowMenu(false)
        activity.startFeedback()
        return Unit
    }

    // Switches to the first open Atlas tab, or opens a new one; unparsable tab URLs count as no match.
    private fun openAtlas() {
        // indexOfFirst returns -1 when nothing matches, so an empty tab list also goes to newTab;
        // for example, with tabs [example.com, atlas.browser.example/x] the index is 1 and
        // setCurrent(1) runs.
        val index = tabs.indexOfFirst { tab ->
            runCatching { Uri.parse(tab.url).host == "atlas.browser.example" }.getOrDefault(false)
        }
        if (index >= 0) setCurrent(index)
        else newTab("https://atlas.browser.example/")
    }

    // ── menu building blocks

    @Composable
    private fun Handle(c: VectorColors) {
        // A 36 by 4 dp bar whose 2 dp corner radius is half its height, so both ends are fully
        // rounded.
        Box(
            Modifier
                .padding(top = 10.dp, bottom = 8.dp)
                .size(36.dp, 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(c.line2)
        )
    }

    /**
     * Declared on RowScope so that weight(1f) is available, which makes tiles placed in one Row
     * share its width equally; the label is set as the tile's semantics description, and the icon
     * passes a null description so it is not announced on its own.
     */
    @Composable
    private fun RowScope.MenuTile(c: VectorColors, icon: ImageVector, label: String, onClick: () -> Unit) {
        Column(
            Modifier
                .weight(1f)
                .height(76.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(c.surface2)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = c.icon)
            Spacer(Modifier.height(6.dp))
            Text(label, color = c.text, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }

    @Composable
    private fun MenuRow(c: VectorColors, icon: ImageVector, label: String, onClick: () -> Unit) {
        // The horizontal padding comes after clickable in the chain, so the touch target and
        // ripple cover the whole 56 dp row, padding included; only the content is inset.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label }
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = c.icon)
            Text(label, color = c.text, fontSize = 16.sp)
        }
    }
}
