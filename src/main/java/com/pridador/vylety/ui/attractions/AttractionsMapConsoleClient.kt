package com.pridador.vylety.ui.attractions

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Mirrors console messages from the map page into logcat. */
internal class AttractionsMapConsoleClient : WebChromeClient() {
    override fun onConsoleMessage(cm: ConsoleMessage?): Boolean {
        // Null messages are skipped; the tag groups map output in logcat.
        cm?.let { Log.d("VyletyAttrMap", it.message()) }
        return super.onConsoleMessage(cm)
    }
}
