/*
 * Turns the locally cached trip data of the signed-in session into what the home-screen widgets
 * display. loadActiveBundle picks the trip bundle, pickActiveDaySnapshot reduces it to one day's
 * label and remaining activities, and isActivityCurrent marks the running one. Both of the last
 * two use the private start and end resolvers, which split multi-day activities by day.
 */
package com.pridador.vylety.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.data.local.TripCacheStore
import com.pridador.vylety.data.model.ItineraryActivity
import com.pridador.vylety.data.model.TripBundleResponse
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object WidgetDataLoader {

    suspend fun loadActiveBundle(context: Context): TripBundleResponse? {
        val session = SessionStore(context).getSession() ?: return null
        val cache = TripCacheStore(context)
        val tripsResp = cache.loadTrips()
        // The trip id falls back from the session's selected trip to the cache default, and then
        // to the first cached trip; with none of these, null is returned.
        val bundleId =
            session.selectedTripId ?: tripsResp?.defaultTripId ?: tripsResp?.trips?.firstOrNull()?.idCesty ?: return null
        return cache.loadBundle(bundleId)
    }

    fun pickActiveDaySnapshot(bundle: TripBundleResponse): ActiveItinerarySnapshot? {
        val trip = bundle.trip ?: return null
        val allDays = bundle.itinerary
        if (allDays.isEmpty()) {
            return ActiveItinerarySnapshot(
                tripName = trip.destinacion,
                dayTitle = "Žádný plán",
                activities = emptyList(),
                nowMs = System.currentTimeMillis()
            )
        }

        val todayIso = LocalDate.now().toString() // YYYY-MM-DD
        val todayDay = allDays.firstOrNull { it.date == todayIso }
        // ISO date strings compare in date order. If no day is today or later, initialDayIndex is
        // clamped into range, so 7 with three days picks the last day.
        val selectedDay = todayDay
            ?: allDays.firstOrNull { it.date > todayIso }
            ?: allDays.getOrNull(trip.initialDayIndex.coerceIn(0, allDays.lastIndex))
            ?: allDays.first()

        val now = System.currentTimeMillis()
        // Ended activities are hidden and those without an end (0) stay. If every activity has
        // ended, the whole day is shown instead of an empty list.
        val visibleActivities = selectedDay.activities.filterNot { act ->
            val end = resolveBlockEnd(act)
            end > 0L && now >= end
        }.ifEmpty { selectedDay.activities }

        val prettyDate = runCatching {
            LocalDate.parse(selectedDay.date).format(DateTimeFormatter.ofPattern("d. M."))
        }.getOrDefault(selectedDay.date)
        val fullLabel = listOf(selectedDay.dayName, prettyDate).filter { it.isNotBlank() }.joinToString(" • ")

        return ActiveItinerarySnapshot(
            tripName = trip.destinacion,
            dayTitle = fullLabel,
            activities = visibleActivities,
            nowMs = now
        )
    }

    fun isActivityCurrent(act: ItineraryActivity, nowMs: Long): Boolean {
        val start = resolveBlockStart(act)
        val end = resolveBlockEnd(act)
        // Current means start <= now < end, and only when both times are set and in order.
        return start > 0L && end > start && nowMs in start until end
    }

    private fun resolveBlockStart(act: ItineraryActivity): Long {
        // An activity is multi-day when endDate is set and differs from activityDate. Its
        // continuation entry starts at the next day's start.
        val isMultiDay = !act.endDate.isNullOrBlank() && act.endDate != act.activityDate
        return if (isMultiDay && act.isContinuation) act.nextDayStartTimestampMs else act.startTimestampMs
    }

    private fun resolveBlockEnd(act: ItineraryActivity): Long {
        val isMultiDay = !act.endDate.isNullOrBlank() && act.endDate != act.activityDate
        // The first-day entry of a multi-day activity ends at that day's end when known, rather
        // than at the activity's final end.
        return if (isMultiDay && !act.isContinuation && act.dayEndTimestampMs > 0L) {
            act.dayEndTimestampMs
        } else {
            act.endTimestampMs
        }
    }

    suspend fun refreshAllWidgets(context: Context) {
        // Each update is wrapped separately, so a failure in one widget does not skip the other.
        runCatching { ItineraryWidget().updateAll(context) }
        runCatching { BillingWidget().updateAll(context) }
    }
}
