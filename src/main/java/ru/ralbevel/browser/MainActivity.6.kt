/*
 * Draws the browser's bottom panel in Compose: a suggestion list, a URL bar, and a row of
 * navigation keys below it. The panel reads the current tab from getTab() and keeps its editing
 * flag and field text in remembered state. Typing while editing starts a script call that fills
 * the suggestion list. The flag switches the URL bar between a text field and a static host or
 * search label, and hides the bottom key row while the field is open.
 */
package ru.ralbevel.browser

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Held through a WeakReference, so this static slot does not keep a destroyed activity
         * from being garbage-collected; callers must handle both a null reference and a null
         * get().
         */
        var live: WeakReference<MainActivity>? = null
    }

    /**
     * A snapshot list, so composables that read it, such as the tab counter in BottomBar,
     * recompose when tabs are added or removed.
     */
    private val tabs = mutableStateListOf<Tab>()

    @Composable
    private fun BottomBar(c: VectorColors) {
        // This state is created with remember, not rememberSaveable, so editing mode and typed
        // text are lost when the activity is recreated.
        val editingState = remember { mutableStateOf(false) }
        val textState = remember { mutableStateOf(TextFieldValue("")) }
        val focusRequester = remember { FocusRequester() }
        val tab = getTab()
        // Pages under this asset prefix count as the home page; for them the idle URL bar shows
        // the search placeholder instead of a host.
        val isHome = tab.url.startsWith("https://appassets.androidplatform.net/assets/ext/")

        var suggestions by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
        val query = textState.value.text
        // Keyed on both the text and the editing flag, so each keystroke or mode change cancels
        // the previous run and starts a new one; leaving edit mode or clearing the field empties
        // the list without any script call.
        LaunchedEffect(query, editingState.value) {
            val q = textState.value.text.trim()
            if (!editingState.value || q.isEmpty()) {
                suggestions = emptyList()
            } else {
                // JSONObject.quote turns q into a quoted, escaped string literal for the script,
                // and the script yields '[]' when __suggest is absent. The callback treats s as a
                // JSON-encoded string whose content is array text: "\"[{...}]\"" unwraps to
                // "[{...}]" and is then parsed. Any parse or cast failure inside runCatching
                // leaves an empty array.
                ai("window.__suggest ? __suggest(${JSONObject.quote(q)}) : '[]'") { s ->
                    val arr = runCatching { JSONArray(JSONTokener(s).nextValue() as String) }.getOrNull() ?: JSONArray()
                    // Each array element is read as a JSON object, in order, to make the displayed
                    // list.
                    suggestions = (0 until arr.length()).map { arr.getJSONObject(it) }
                }
            }
        }

        Column(Modifier.fillMaxWidth().background(c.surface), verticalArrangement = Arrangement.Top) {
            // Подсказки — прямо над адресной строкой
            if (editingState.value && suggestions.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.Top) {
                    suggestions.forEach { s ->
                        val url = s.optString("url")
                        val kind = s.optString("kind")
                        val title = s.optString("title")
                        // The click lambda is cached per url and kind, so it is rebuilt only when
                        // the suggestion in that slot changes.
                        val onSuggestionClick = remember(url, kind) {
                            { openSuggestion(kind, url, editingState) }
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(role = Role.Button, onClick = onSuggestionClick)
                                .semantics(mergeDescendants = false) { suggestionSemantics(title, url) }
                                .padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Any kind other than tab, bm or remote, including an empty one, gets
                            // the clock icon.
                            val ico = when (kind) {
                                "tab" -> Icons.tab; "bm" -> Icons.star; "remote" -> Icons.devices; else -> Icons.clock
                            }
                            Icon(ico, null, Modifier.size(18.dp), tint = c.text2)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                Text(title, color = c.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Only open-tab and remote suggestions get a prefix before the
                                // host; other kinds show the bare host.
                                val tag = when (kind) {
                                    "tab" -> "Открыта · "; "remote" -> "На другом устройстве · "; else -> ""
                                }
                                Text(tag + (Uri.parse(url).host?.removePrefix("www.") ?: url), color = c.text2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }

            // Тонкая линия-разделитель выдвинутой части панели
            HorizontalDivider(color = c.line, thickness = 1.dp)

            // Адресная строка и нижний «пульт» — в одной колонке
            val pillShape = RoundedCornerShape(24.dp)
            // navigationBarsPadding keeps the URL bar and keys above the system navigation bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 12.dp, end = 12.dp, top = 10.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // --- URL bar ---
                val urlBarModifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(pillShape)
                    .background(c.surface2)
                // The bar is clickable only while not editing, so taps during typing reach the
                // text field rather than restarting edit mode.
                val editingModifier = if (!editingState.value) Modifier.clickable(role = Role.Button, onClick = remember(isHome, tab) { { onUrlBarClick(isHome, tab, textState, editingState) } }).semantics(mergeDescendants = false) { urlBarSemantics(isHome) } else Modifier
                Row(
                    urlBarModifier.then(editingModifier).padding(start = 16.dp, end = 2.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (editingState.value) {
                        // Keyed on Unit, this effect runs once each time the editing branch enters
                        // composition and passes the focus requester to focusRequestEffect.
                        LaunchedEffect(Unit) { focusRequestEffect(focusRequester) }
                        // ImeAction.Go puts a Go key on the keyboard, and pressing it calls
                        // onSearchAction with the current text and the editing flag.
                        BasicTextField(
                            value = textState.value,
                            onValueChange = remember { { newValue: TextFieldValue -> onFieldChange(textState, newValue) } },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onGo = { onSearchAction(textState, editingState) }),
                            textStyle = TextStyle(color = c.text, fontSize = 16.sp),
                            cursorBrush = SolidColor(c.accentText),
                            modifier = Modifier.weight(1f).focusRequester(focusRequester),
                            decorationBox = { inner -> searchDecoration(c, textState, inner) },
                        )
                        // Круглая кнопка с буквой «G»
                        Box(Modifier.size(44.dp).clip(RoundedCornerShape(50)).clickable(role = Role.Button, onClick = remember { { onClearClick(textState, editingState) } }).semantics(mergeDescendants = false) { clearSemantics() }, contentAlignment = Alignment.Center) {
                            // An inner 36 dp circle in the surface colour sits inside the 44 dp
                            // touch target, so the hit area is larger than the visible button.
                            Box(Modifier.size(36.dp).background(c.surface, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
                                Text("G", color = c.accentText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // The close button passes only the editing flag to cancelEditing; the
                        // typed text is not passed.
                        IconBtn(Icons.close, "Отмена", c.icon, 44, onClick = remember { { cancelEditing(editingState) } })
                    } else if (isHome) {
                        // In the idle home state the bar shows a search icon and a grey
                        // placeholder instead of a host.
                        Icon(Icons.search, null, Modifier.size(20.dp), tint = c.text2)
                        Spacer(Modifier.width(10.dp))
                        Text("Поиск или адрес", Modifier.weight(1f), color = c.text2, fontSize = 16.sp, maxLines = 1)
                    } else {
                        // The lock icon is shown only for https URLs.
                        if (tab.url.startsWith("https://")) Icon(Icons.lock, null, Modifier.size(14.dp), tint = c.text2)
                        // The title shows the same www-stripped host as the suggestions, centred,
                        // with the raw url as the fallback.
                        Text(Uri.parse(tab.url).host?.removePrefix("www.") ?: tab.url, Modifier.weight(1f), color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The translate button appears when the page is foreign or already
                        // translated. Its accent tint and "show original" label mark the
                        // translated state.
                        if (tab.foreign || tab.translated) {
                            IconBtn(Icons.translate, if (tab.translated) "Показать оригинал" else "Перевести на русский", if (tab.translated) c.accentText else c.icon, 44, onClick = remember(tab) { { onTranslateClick(tab) } })
                        }
                        // offsetX shifts the reload button 36 units along x.
                        IconBtn(Icons.reload, "Обновить страницу", c.icon, 44, offsetX = 36, onClick = remember(tab) { { onReloadClick(tab) } })
                    }
                }

                // --- Нижний «пульт» — сразу под адресной строкой ---
                if (!editingState.value) {
                    // The key row is composed only while not editing, so the keyboard and
                    // suggestions get the space during input.
                    Row(
                        Modifier.fillMaxWidth().height(64.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // These flags are recomputed only when the tab, its url or its loading
                        // flag change. Other changes to tab.web history are not picked up until
                        // one of those keys changes.
                        val (canGoBack, canGoForward) = remember(tab, tab.url, tab.loading) { tab.web.canGoBack() to tab.web.canGoForward() }
                        // PultKey receives the enabled flag, so Back follows canGoBack.
                        PultKey(c, "Назад", enabled = canGoBack, onClick = remember(tab) { { onBackClick(tab) } }) { backIcon(c) }
                        PultKey(c, "Вперёд", enabled = canGoForward, onClick = remember(tab) { { onForwardClick(tab) } }) { forwardIcon(c) }
                        // The logo key takes the remaining width and is raised 14 dp, so its
                        // circle sits above the row's line.
                        Box(
                            Modifier
                                .weight(1f)
                                .offset(y = (-14).dp)
                                .height(56.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .clickable(role = Role.Button, onClick = remember { { onLogoClick() } })
                                .semantics(mergeDescendants = false) { logoSemantics() },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The 5 dp border in the surface colour outlines the accent circle
                            // against the panel.
                            Box(
                                Modifier.size(56.dp).background(c.accent, CircleShape).border(5.dp, c.surface, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.mark, null, Modifier.size(26.dp), tint = c.onAccent)
                            }
                        }
                        // The second label embeds tabs.size, so the count updates whenever the
                        // snapshot list changes.
                        PultKey(c, "Вкладки", "Вкладки: ${tabs.size}", onClick = remember { { onTabsClick() } }) { tabsIcon(c) }
                        PultKey(c, "Меню", onClick = remember { { onMenuClick() } }) { menuIcon(c) }
                    }
                }
            }
        }
    }

}
