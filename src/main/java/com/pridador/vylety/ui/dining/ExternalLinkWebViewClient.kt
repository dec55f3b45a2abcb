/*
 * Stops the WebView from loading http and https links itself and passes those URLs to
 * onOpenExternalUrl; other schemes load in the WebView as usual.
 */
package com.pridador.vylety.ui.dining

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ExternalLinkWebViewClient(
    private val onOpenExternalUrl: (String) -> Unit
) : WebViewClient()
{
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url?.toString().orEmpty()
        if (url.startsWith("http://") || url.startsWith("https://")) {
            onOpenExternalUrl(url)
            // Returning true cancels the WebView's own load of this URL.
            return true
        }
        return false
    }
}
