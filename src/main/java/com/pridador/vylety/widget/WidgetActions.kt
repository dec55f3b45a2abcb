/*
 * Builds the intents the widgets use to open MainActivity, each carrying one of three action
 * constants in the EXTRA_ACTION extra.
 */
package com.pridador.vylety.widget

import android.content.Context
import android.content.Intent
import com.pridador.vylety.MainActivity

object WidgetActions {
    const val EXTRA_ACTION = "widget_action"
    const val OPEN_ITINERARY = "OPEN_ITINERARY"
    const val ADD_EXPENSE = "ADD_EXPENSE"
    const val OPEN_BILLING = "OPEN_BILLING"

    fun createLaunchIntent(context: Context, action: String): Intent {
        return Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required when starting from a non-activity context. SINGLE_TOP with
            // CLEAR_TOP reuses an existing MainActivity, clearing activities above it, instead of
            // stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_ACTION, action)
        }
    }
}
