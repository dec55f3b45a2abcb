/*
 * Hosts the Compose UI and turns incoming intents into one-shot navigation requests for
 * VyletyRoot: a widget action string and an attraction id from a deep link. Both are read in
 * onCreate and again in onNewIntent, and kept in Compose state. VyletyRoot receives the current
 * values together with callbacks that reset them to null once they have been handled.
 */
package com.pridador.vylety

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.pridador.vylety.ui.theme.VyletyTheme
import com.pridador.vylety.widget.WidgetActions

class MainActivity : ComponentActivity() {
    /**
     * Kept in Compose state so that a change from onNewIntent or from a consume callback
     * recomposes VyletyRoot with the new value.
     */
    private val pendingWidgetAction = mutableStateOf<String?>(null)
    private val pendingDeepLinkAttractionId = mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Pokud byl intent otevřený kliknutím na widget, předáme akci do navigace
        pendingWidgetAction.value = intent?.getStringExtra(WidgetActions.EXTRA_ACTION)
        pendingDeepLinkAttractionId.value = extractAttractionId(intent)

        setContent {
            VyletyTheme {
                VyletyRoot(
                    widgetAction = pendingWidgetAction.value,
                    onWidgetActionConsumed = { pendingWidgetAction.value = null },
                    deepLinkAttractionId = pendingDeepLinkAttractionId.value,
                    onDeepLinkAttractionIdConsumed = { pendingDeepLinkAttractionId.value = null },
                    onBackFromRoot = { finish() }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent so that later reads of intent see the newest one.
        setIntent(intent)
        // Overwritten on every new intent. An intent without the extra therefore clears any widget
        // action that has not yet been consumed.
        pendingWidgetAction.value = intent.getStringExtra(WidgetActions.EXTRA_ACTION)
        // Unlike the widget action, the id is replaced only when the new intent carries a valid
        // one. A pending id survives intents that have no usable id.
        extractAttractionId(intent)?.let {
            pendingDeepLinkAttractionId.value = it
        }
    }

    /**
     * Vytáhne attraction id z VIEW deep linku s cestou končící
     * `/attractions.php` a parametrem `id`. Pro jiné URL nebo
     * neplatné id vrátí null.
     */
    private fun extractAttractionId(intent: Intent?): Int? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        if (uri.path?.endsWith("/attractions.php") != true) return null
        // Example: a path ending in /attractions.php with id=42 gives 42, while id=0, id=-3,
        // id=abc or a missing id gives null.
        return uri.getQueryParameter("id")?.toIntOrNull()?.takeIf { it > 0 }
    }
}
