/*
 * Receiver that hosts and updates the itinerary widget by handing rendering to ItineraryWidget.
 */
package com.pridador.vylety.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ItineraryWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ItineraryWidget()
}
