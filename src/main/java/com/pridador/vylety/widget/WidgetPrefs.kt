/*
 * Keeps each widget's background opacity in private shared preferences, falling back to a shared
 * default of fully opaque. Reads prefer a widget's own value. Writes either set that value or
 * clear all per-widget values and set the default.
 */
package com.pridador.vylety.widget

import android.content.Context
import androidx.core.content.edit

object WidgetPrefs {
    private const val PREFS_NAME = "vylety_widget_prefs"
    private const val KEY_PREFIX_WIDGET = "alpha_widget_"
    private const val KEY_DEFAULT_ALPHA = "alpha_default"

    fun getBackgroundAlpha(context: Context, appWidgetId: Int): Float {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val perWidgetKey = KEY_PREFIX_WIDGET + appWidgetId
        // Id -1 means no specific widget and always reads the default.
        val raw = when {
            appWidgetId != -1 && sp.contains(perWidgetKey) ->
                sp.getFloat(perWidgetKey, 1f)
            else ->
                sp.getFloat(KEY_DEFAULT_ALPHA, 1f)
        }
        return raw.coerceIn(0f, 1f)
    }

    fun setBackgroundAlpha(context: Context, appWidgetId: Int, alpha: Float, applyToAll: Boolean) {
        val value = alpha.coerceIn(0f, 1f)
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sp.edit(commit = false) {
            if (applyToAll || appWidgetId == -1) {
                // Clearing the per-widget entries makes every widget follow the new default. The
                // edit is applied asynchronously.
                sp.all.keys
                    .filter { it.startsWith(KEY_PREFIX_WIDGET) }
                    .forEach { remove(it) }
                putFloat(KEY_DEFAULT_ALPHA, value)
            } else {
                putFloat(KEY_PREFIX_WIDGET + appWidgetId, value)
            }
        }
    }
}
