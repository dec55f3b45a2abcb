/*
 * Draws the itinerary widget for the active trip's selected day with Jetpack Glance. provideGlance
 * loads the active bundle, reduces it to an ActiveItinerarySnapshot with
 * WidgetDataLoader.pickActiveDaySnapshot, and reads this instance's background alpha.
 * ItineraryWidgetContent shows a header with the trip and day names, then either a fallback
 * message or up to eight activity rows. Each row asks WidgetDataLoader whether it is current at
 * the snapshot's nowMs and is tinted blue if so. Every tap launches the main activity with the
 * OPEN_ITINERARY action.
 */
package com.pridador.vylety.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.pridador.vylety.data.model.ItineraryActivity

class ItineraryWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val response = WidgetDataLoader.loadActiveBundle(context)
        // A missing bundle skips the pick, leaving the snapshot null, which the content treats as
        // the signed-out case.
        val activeDay = response?.let { WidgetDataLoader.pickActiveDaySnapshot(it) }
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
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

@Composable
internal fun ItineraryWidgetContent(
    context: Context,
    snapshot: ActiveItinerarySnapshot?,
    bgAlpha: Float
) {
    // Only the card background follows the alpha setting; the title, subtitle and empty-state
    // colors stay opaque.
    val backgroundColor = ColorProvider(
        day = Color(0xFFFFFFFF).copy(alpha = bgAlpha),
        night = Color(0xFF1E293B).copy(alpha = bgAlpha)
    )
    val titleColor = ColorProvider(day = Color(0xFF0F172A), night = Color(0xFFF8FAFC))
    val emptyColor = ColorProvider(day = Color(0xFF64748B), night = Color(0xFF94A3B8))
    val subtitleColor = ColorProvider(day = Color(0xFF2563EB), night = Color(0xFF60A5FA))
    val openIntent = WidgetActions.createLaunchIntent(context, WidgetActions.OPEN_ITINERARY)

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(backgroundColor)
            .cornerRadius(20.dp)
            .padding(12.dp)
    ) {
        // Here the whole header row is clickable, including the trailing link text, not just the
        // title column.
        Row(
            modifier = GlanceModifier.fillMaxWidth().clickable(actionStartActivity(openIntent)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = GlanceModifier.defaultWeight()) {
                Text(
                    text = snapshot?.tripName ?: "Výlety • Itinerář",
                    style = TextStyle(color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1
                )
                // Without a snapshot, the subtitle asks the user to open the app so data gets
                // loaded.
                Text(
                    text = snapshot?.dayTitle ?: "Otevřete aplikaci pro načtení dat",
                    style = TextStyle(color = subtitleColor, fontSize = 11.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1
                )
            }
            Text(
                text = "Celý ›",
                style = TextStyle(color = subtitleColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            )
        }

        Spacer(modifier = GlanceModifier.height(8.dp))

        // The two empty cases share one layout. The message tells a missing snapshot (sign-in
        // prompt) apart from a day with no activities.
        if (snapshot == null || snapshot.activities.isEmpty()) {
            Column(
                modifier = GlanceModifier.fillMaxSize().clickable(actionStartActivity(openIntent)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (snapshot == null) "Přihlaste se v aplikaci Výlety." else "Žádné naplánované aktivity.",
                    style = TextStyle(color = emptyColor, fontSize = 12.sp)
                )
            }
        } else {
            LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                // Only the first eight activities are shown in the widget
                val rows = snapshot.activities.take(8)
                // Every row is tested against the same snapshot.nowMs, so the highlight reflects
                // the moment the snapshot was built. It changes only when a new snapshot is
                // composed.
                items(rows.size) { index ->
                    val activity = rows[index]
                    val isCurrent = WidgetDataLoader.isActivityCurrent(activity, snapshot.nowMs)
                    ItineraryWidgetRow(
                        activity = activity,
                        isCurrent = isCurrent,
                        bgAlpha = bgAlpha,
                        openIntent = openIntent
                    )
                }
            }
        }
    }
}

@Composable
private fun ItineraryWidgetRow(
    activity: ItineraryActivity,
    isCurrent: Boolean,
    bgAlpha: Float,
    openIntent: Intent
) {
    // Uses the same rule as the billing rows: 90% of the card alpha, never below 0.25.
    val rowAlpha = (0.9f * bgAlpha).coerceIn(0.25f, 1f)
    // The current activity gets a blue-tinted background and blue time text; other rows use the
    // neutral slate colors.
    val rowBackground = if (isCurrent) {
        ColorProvider(day = Color(0xFFDBEAFE).copy(alpha = rowAlpha), night = Color(0xFF1E3A8A).copy(alpha = rowAlpha))
    } else {
        ColorProvider(day = Color(0xFFF1F5F9).copy(alpha = rowAlpha), night = Color(0xFF334155).copy(alpha = rowAlpha))
    }
    val timeColor = if (isCurrent) {
        ColorProvider(day = Color(0xFF1D4ED8), night = Color(0xFF93C5FD))
    } else {
        ColorProvider(day = Color(0xFF0F172A), night = Color(0xFFF1F5F9))
    }
    val descColor = ColorProvider(day = Color(0xFF0F172A), night = Color(0xFFF8FAFC))
    val destColor = ColorProvider(day = Color(0xFF64748B), night = Color(0xFFCBD5E1))

    // Continuation rows show the arrival (end) time instead of the start time
    val timeText = if (activity.isContinuation) activity.endTime?.take(5) ?: "" else activity.startTime?.take(5) ?: ""
    // Continuation rows prefix the description with an arrival label, to match the end time shown
    // beside them.
    val description = if (activity.isContinuation) "Příjezd: ${activity.description}" else activity.description

    // The outer column only adds a 5dp gap below each row. Background, corners and click all sit
    // on the inner row, so the gap stays transparent and cannot be tapped.
    Column(modifier = GlanceModifier.fillMaxWidth().padding(bottom = 5.dp)) {
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .background(rowBackground)
                .cornerRadius(12.dp)
                .clickable(actionStartActivity(openIntent))
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The time is the first five characters of the chosen value, so "09:30:00" becomes
            // "09:30". A missing or blank time shows "--:--", and the fixed 44dp width keeps
            // descriptions aligned across rows.
            Text(
                text = timeText.ifBlank { "--:--" },
                modifier = GlanceModifier.width(44.dp),
                style = TextStyle(color = timeColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            )
            Column(modifier = GlanceModifier.defaultWeight()) {
                Text(
                    text = description,
                    style = TextStyle(color = descColor, fontSize = 12.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1
                )
                // The destination line appears only when the destination is non-null and
                // non-blank, so single-line rows stay compact.
                if (!activity.destination.isNullOrBlank()) {
                    Text(
                        text = activity.destination,
                        style = TextStyle(color = destColor, fontSize = 11.sp),
                        maxLines = 1
                    )
                }
            }
        }
    }
}
