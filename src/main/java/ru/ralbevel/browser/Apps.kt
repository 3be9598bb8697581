/*
 * Opens a link in another app and, on failure, loads a web fallback URL in the same WebView or
 * opens the package's store page.
 */
package ru.ralbevel.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * Открывает ссылку во внешнем приложении. Если это не удалось, загружает browser_fallback_url
 * или открывает страницу пакета в магазине.
 */
fun openExternal(act: Activity, view: WebView, url: String) {
    val intent =
        if (url.startsWith("intent:")) runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull()
        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
    intent ?: return
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    // Страница не должна указывать конкретный компонент или селектор для запуска.
    intent.component = null
    intent.selector = null
    val opened = runCatching { act.startActivity(intent) }.isSuccess
    if (opened) return
    // Only intent: URIs can carry this extra or a package; a plain ACTION_VIEW intent that fails
    // to start ends with nothing opened.
    val fallback = intent.getStringExtra("browser_fallback_url")
    if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
        view.loadUrl(fallback)
    } else {
        intent.`package`?.let { pkg -> runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))) } }
    }
}
