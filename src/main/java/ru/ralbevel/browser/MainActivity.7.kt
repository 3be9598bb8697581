/*
 * Helpers behind the browser's address bar and toolbar, run by composables that own the Compose
 * state and pass it in. A Boolean state marks whether the address field is in search mode, and a
 * TextFieldValue state holds the field's text and selection. Starting an edit fills the field and
 * turns search mode on. A suggestion, the keyboard search action, the Google AI button or the
 * close action turns it off again. Toolbar actions go straight to the current tab's web view or to
 * activity methods.
 */
package ru.ralbevel.browser

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * A snapshot state list, so composables reading it recompose when tabs are added or removed;
     * submitSuggestion looks up tabs here by exact URL.
     */
    private val tabs: SnapshotStateList<Tab> = mutableStateListOf()

    private fun isSearching(state: MutableState<Boolean>) = state.value

    private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun fieldValue(state: MutableState<TextFieldValue>) = state.value

    private fun suggestions(state: MutableState<List<JSONObject>>) = state.value

    // A suggestion from an open tab switches to that tab; anything else loads in the current tab.
    private fun submitSuggestion(
        activity: MainActivity,
        source: String,
        url: String,
        state: MutableState<Boolean>,
    ) {
        setSearching(state, false)
        // indexOfFirst gives -1 when no tab has this URL, and with duplicate URLs the first
        // (lowest-index) tab wins.
        val tabIndex = activity.tabs.indexOfFirst { tab -> tab.url == url }
        // Both checks must pass, so a "tab" suggestion whose URL no longer matches any open tab
        // falls through and loads in the current tab.
        if (source == "tab" && tabIndex >= 0) activity.select(tabIndex)
        else {
            // user() is called on the current tab before loadUrl, the same order searchGoogle
            // uses.
            activity.getTab().user()
            activity.getTab().web.loadUrl(url)
        }
    }

    private fun SemanticsPropertyReceiver.setOpenDescription(
        text: String,
        fallback: String,
    ) {
        // ifBlank also treats whitespace-only text as missing, so a title of "  " is replaced by
        // the fallback.
        contentDescription = "Открыть: ${text.ifBlank { fallback }}"
    }

    // Starts editing the address field: empty when edit is set, otherwise the tab's URL fully selected.
    private fun beginEditing(
        edit: Boolean,
        tab: Tab,
        state: MutableState<TextFieldValue>,
        flag: MutableState<Boolean>,
    ) {
        // With edit false, the selection runs from 0 to the URL length, so the first keystroke
        // replaces the whole URL; a 19-character URL gives TextRange(0, 19).
        setFieldValue(
            state,
            TextFieldValue(
                if (edit) "" else tab.url,
                TextRange(0, if (edit) 0 else tab.url.length),
            ),
        )
        setSearching(flag, true)
    }

    private fun SemanticsPropertyReceiver.searchDescription(
        edit: Boolean,
    ) {
        contentDescription =
            if (edit) "Поиск или адрес"
            else "Изменить адрес"
    }

    private fun onValueChange(
        state: MutableState<TextFieldValue>,
        it: TextFieldValue,
    ) {
        setFieldValue(state, it)
    }

    private fun onSearchAction(
        activity: MainActivity,
        state: MutableState<TextFieldValue>,
        flag: MutableState<Boolean>,
        scope: KeyboardActionScope,
    ) {
        // The raw field text goes to go() untrimmed, and search mode is cleared only after that
        // call returns.
        activity.go(fieldValue(state).text)
        setSearching(flag, false)
    }

    // Shows a placeholder behind the text field while it is empty.
    @Composable
    private fun placeholderBox(
        colors: VectorColors,
        state: MutableState<TextFieldValue>,
        inner: @Composable () -> Unit,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn first, so the inner field sits on top of it. The check is
            // isEmpty, so a single space hides the placeholder.
            if (fieldValue(state).text.isEmpty()) Text(
                "Поиск или адрес",
                color = colors.text2,
                fontSize = 16.sp,
            )
            inner()
        }
    }

    // Sends the typed text to Google's AI search in the current tab.
    private fun searchGoogle(
        activity: MainActivity,
        state: MutableState<TextFieldValue>,
        flag: MutableState<Boolean>,
    ) {
        // Empty text does nothing and search mode stays on; whitespace-only text still triggers a
        // search.
        if (fieldValue(state).text.isNotEmpty()) {
            activity.getTab().user()
            activity.getTab().web.loadUrl(
                "https://www.google.com/search?udm=50&q=${Uri.encode(fieldValue(state).text)}"
            )
            setSearching(flag, false)
        }
    }

    private fun SemanticsPropertyReceiver.googleAiDescription() {
        contentDescription = "Google ИИ"
    }

    private fun closeSearch(flag: MutableState<Boolean>) {
        // The field text is kept, but beginEditing overwrites it on the next edit.
        setSearching(flag, false)
    }

    private fun translateTab(activity: MainActivity, tab: Tab) {
        activity.toggleTranslate(tab)
    }

    private fun reloadTab(tab: Tab) {
        tab.web.reload()
    }

    private fun goBackTab(tab: Tab) {
        tab.web.goBack()
    }

    @Composable
    private fun backIcon(colors: VectorColors) {
        Icon(Icons.back, null, Modifier.size(24.dp), tint = colors.icon)
    }

    private fun goForwardTab(tab: Tab) {
        tab.web.goForward()
    }

    @Composable
    private fun forwardIcon(colors: VectorColors) {
        Icon(Icons.forward, null, Modifier.size(24.dp), tint = colors.icon)
    }

    private fun showAi(activity: MainActivity) {
        activity.setShowAi(true)
    }

    private fun SemanticsPropertyReceiver.assistantDescription() {
        contentDescription = "Помощник"
    }

    // Takes a snapshot of the current tab before opening the tab switcher.
    private fun captureAndShowTabs(activity: MainActivity) {
        activity.capture(activity.getTab())
        activity.setShowTabs(true)
    }
}
