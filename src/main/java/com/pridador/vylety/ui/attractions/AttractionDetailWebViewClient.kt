package com.pridador.vylety.ui.attractions

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Hands http(s) links to [onOpenUrl]; other schemes are left to the WebView. */
internal class AttractionDetailWebViewClient(
    private val onOpenUrl: (String) -> Unit,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A null request or URL is left to the WebView by returning false.
        val url = request?.url?.toString() ?: return false
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        // Returning true stops the WebView from loading an http(s) link itself.
        onOpenUrl(url)
        return true
    }
}
