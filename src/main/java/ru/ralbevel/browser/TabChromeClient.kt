/*
 * Sends a tab's WebView title, progress and file-chooser events back into the Tab state and
 * MainActivity.
 */
package ru.ralbevel.browser

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class TabChromeClient(private val tab: Tab, private val activity: MainActivity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView, title: String?) {
        tab.title = title ?: ""
        // A history visit is recorded only when the title arrives after loading has finished;
        // titles that arrive during loading are not recorded.
        if (!tab.loading) activity.visit(tab.url, tab.title)
        // The identity check ensures that only the tab currently shown triggers the activity's
        // refresh.
        if (tab === activity.tab) activity.tabChanged()
    }
    override fun onProgressChanged(view: WebView, progress: Int) { tab.progress = progress }
    override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // Any earlier chooser request still pending is answered with null before its callback is
        // replaced.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = callback
        return try {
            activity.pickFile.launch(params.createIntent())
            true
        } catch (e: Throwable) {
            activity.fileCallback = null
            false
        }
    }
}
