package com.pridador.vylety.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent

class ItineraryWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val response = WidgetDataLoader.loadActiveBundle(context)
        // With no bundle there is no active day; the content gets null and must show an empty
        // state.
        val activeDay = response?.let { WidgetDataLoader.pickActiveDaySnapshot(it) }
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // Alpha is stored per widget id, so two placed copies can differ.
        val bgAlpha = WidgetPrefs.getBackgroundAlpha(context, widgetId)
        provideContent {
            GlanceTheme {
                ItineraryWidgetContent(
                    context,
                    activeDay,
                    bgAlpha
                )
            }
        }
    }
}
