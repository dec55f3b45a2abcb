/*
 * Writes JavaScript console messages from the WebView to Logcat at debug level, under the tag
 * VyletyDiningMap.
 */
package com.pridador.vylety.ui.dining

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class MapConsoleClient : WebChromeClient()
{
    override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
        if (cm != null) {
            Log.d("VyletyDiningMap", cm.message())
        }
        // Returns the base class result, so the default console handling is unchanged.
        return super.onConsoleMessage(cm)
    }
}
