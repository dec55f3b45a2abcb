package com.pridador.vylety.testing

import android.app.Application
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The launcher's part: places the widget [id] bound to [receiver] and has the receiver's
 * GlanceAppWidget draw it (320 × 240 dp) into a host view, as a launcher's AppWidgetHostView does.
 */
@OptIn(ExperimentalGlanceApi::class)
fun placeWidget(id: Int, receiver: GlanceAppWidgetReceiver): AppWidgetHostView {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver.javaClass) }
    shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info)
    val views = runBlocking { receiver.glanceAppWidget.compose(app, GlanceAppWidgetManager(app).getGlanceIdBy(id), size = DpSize(320.dp, 240.dp)) }
    // Robolectric's AppWidgetHostView.updateAppWidget skips the host as the root parent, which
    // lists (setRemoteAdapter) need: the views are applied as the framework's host applies them.
    val host = AppWidgetHostView(app).apply { setAppWidget(id, info) }
    host.addView(views.apply(app, host))
    val density = app.resources.displayMetrics.density
    host.measure(View.MeasureSpec.makeMeasureSpec((320 * density).toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((240 * density).toInt(), View.MeasureSpec.EXACTLY))
    host.layout(0, 0, host.measuredWidth, host.measuredHeight)
    return host
}

/** The texts a widget shows, each row of its list included (from the list's collection). */
fun widgetTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is AdapterView<*> -> view.adapter?.let { adapter -> (0 until adapter.count).flatMap { widgetTexts(adapter.getView(it, null, view)) } }.orEmpty()
    view is ViewGroup -> (0 until view.childCount).flatMap { widgetTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * A tap on [text] of a placed widget: fires the click action of the view that holds it and
 * returns the intent that it started.
 */
fun tapWidget(widget: View, text: String): Intent? {
    fun find(view: View): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var target = find(widget) ?: return null
    while (!target.isClickable) target = target.parent as View
    target.performClick()
    return shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
}
