/*
 * Holds one browser tab's WebView and its Compose-observed state, so changes to the title,
 * address, progress, thumbnail or translation redraw the UI.
 */
package ru.ralbevel.browser

import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

/**
 * The WebView stays fixed for the tab's life, and id identifies the tab.
 */
class Tab(val id: Long, val web: WebView) {
    var title by mutableStateOf("")
    var url by mutableStateOf("")
    var loading by mutableStateOf(false)
    var progress by mutableIntStateOf(0)
    var thumb by mutableStateOf<ImageBitmap?>(null)
    var foreign by mutableStateOf(false)
    var translated by mutableStateOf(false)
    val waiters = mutableListOf<() -> Unit>()
    // Uptime of the last user interaction; see userRecent().
    var userAt = 0L
    /**
     * This is called on user interaction to stamp the current uptime.
     */
    fun user() { userAt = SystemClock.uptimeMillis() }
    /**
     * This is true for 10 seconds after user(); with userAt still 0, it is true only during the
     * first 10 seconds after boot.
     */
    fun userRecent(): Boolean = SystemClock.uptimeMillis() - userAt < 10_000
}
