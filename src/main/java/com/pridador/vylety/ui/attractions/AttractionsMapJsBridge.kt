/*
 * Exposes openAttraction to map page JavaScript, which opens a catalog attraction by id.
 */
package com.pridador.vylety.ui.attractions

import android.os.Handler
import android.webkit.JavascriptInterface

internal class AttractionsMapJsBridge(
    private val mainHandler: Handler,
    private val onOpenCatalogAttraction: (Int) -> Unit,
) {
    @JavascriptInterface
    fun openAttraction(id: Int) {
        // WebView runs bridge calls on a background thread, so posting runs the callback on
        // mainHandler's thread.
        mainHandler.post {
            onOpenCatalogAttraction(id)
        }
    }
}
