/*
 * Turns one activity of the selected itinerary day into an ActivityTimelineRow inside a lazy list.
 * The constructor takes the day, the current time, the dining spots, the open flags and the
 * callbacks once. invoke then runs for each list entry: it builds a row key and a guide callback
 * for that item, and forwards everything else unchanged.
 */
package com.pridador.vylety.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pridador.vylety.data.model.DiningItem
import com.pridador.vylety.data.model.ItineraryActivity
import com.pridador.vylety.data.model.ItineraryDay

/**
 * Item content for the dashboard itinerary's `itemsIndexed` list: renders one activity row of the selected day.
 */
internal class DashboardItineraryItem(
    private val selectedDay: ItineraryDay,
    private val nowMs: Long,
    private val diningSpots: List<DiningItem>,
    private val canOpenAttractions: Boolean,
    private val canOpenDining: Boolean,
    private val onOpenGuide: (ItineraryActivity) -> Unit,
    private val onOpenAttraction: (ItineraryActivity) -> Unit,
    private val onOpenDining: (DiningItem) -> Unit,
    private val onOpenUrl: (String) -> Unit
) {
    /**
     * If activityId is null, the list index takes its place in the key, so a non-continuation
     * entry at index 3 with no id gets "<date>_3_false".
     */
    @Composable
    operator fun invoke(sc: LazyItemScope, index: Int, item: ItineraryActivity) {
        // Row key: day date, activity id (or list index when missing) and continuation flag
        val stable =
            "${selectedDay.date}_${item.activityId ?: index}_${item.isContinuation}"
        // Keyed on onOpenGuide and item, so the same lambda is reused across recompositions until
        // either one changes.
        val openGuide = remember(onOpenGuide, item) {
            { onOpenGuide(item) }
        }
        // Only the guide callback is bound to the item here; the attraction, dining and URL
        // callbacks are passed through, and the row supplies their arguments.
        ActivityTimelineRow(
            rowKey = stable,
            item = item,
            nowMs = nowMs,
            diningSpots = diningSpots,
            canOpenAttractions = canOpenAttractions,
            canOpenDining = canOpenDining,
            onOpenGuide = openGuide,
            onOpenAttraction = onOpenAttraction,
            onOpenDining = onOpenDining,
            onOpenUrl = onOpenUrl
        )
    }
}
