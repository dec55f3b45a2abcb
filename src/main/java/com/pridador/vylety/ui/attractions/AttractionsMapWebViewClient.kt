/*
 * Sends http and https navigations from the map page to onOpenExternalUrl instead of loading them
 * in the WebView.
 */
package com.pridador.vylety.ui.attractions

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** External http(s) links in the HTML are handed to [onOpenExternalUrl]. */
internal class AttractionsMapWebViewClient(
    private val onOpenExternalUrl: (String) -> Unit,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A missing request or url returns false, so the WebView handles it.
        val url = request?.url?.toString() ?: return false
        if (url.startsWith("http://") || url.startsWith("https://")) {
            onOpenExternalUrl(url)
            return true
        }
        // Any other scheme returns false, so the WebView loads it itself.
        return false
    }
}
