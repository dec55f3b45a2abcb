/*
 * Page JavaScript calls openSpot on a WebView background thread. The index is posted through
 * mainHandler before onSelectSpotIndex runs.
 */
package com.pridador.vylety.ui.dining

import android.os.Handler
import android.webkit.JavascriptInterface

class MapSpotBridge(
    private val mainHandler: Handler,
    private val onSelectSpotIndex: (Int) -> Unit
)
{
    @JavascriptInterface
    fun openSpot(idx: Int) {
        mainHandler.post { onSelectSpotIndex(idx) }
    }
}
