/*
 * Receiver that hosts and updates the billing widget by handing rendering to BillingWidget.
 */
package com.pridador.vylety.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class BillingWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = BillingWidget()
}
