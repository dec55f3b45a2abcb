package com.pridador.vylety.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent

class BillingWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loaded once per update, before provideContent, so the composition only draws data
        // already in hand; it may be null.
        val response = WidgetDataLoader.loadActiveBundle(context)
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // Prefs are keyed by the platform int widget id, not the GlanceId.
        val bgAlpha = WidgetPrefs.getBackgroundAlpha(context, widgetId)
        provideContent {
            GlanceTheme {
                BillingWidgetContent(
                    context,
                    response,
                    bgAlpha
                )
            }
        }
    }
}
