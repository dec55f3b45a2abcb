/*
 * Sends http and https links tapped in the WebView to onOpenUrl rather than loading them there;
 * other URLs load in the WebView as usual.
 */
package com.pridador.vylety.ui.dining

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class DetailLinkWebViewClient(
    private val onOpenUrl: (String) -> Unit
) : WebViewClient()
{
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean
    {
        // A null request or URL becomes an empty string, which matches neither prefix, so the
        // method returns false.
        val url = request?.url?.toString().orEmpty()
        if (url.startsWith("http://") || url.startsWith("https://")) {
            onOpenUrl(url)
            return true
        }
        return false
    }
}
