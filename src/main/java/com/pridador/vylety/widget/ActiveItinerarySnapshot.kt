/*
 * Bundles one itinerary day with the clock time used to mark current activities.
 */
package com.pridador.vylety.widget

import com.pridador.vylety.data.model.ItineraryActivity

data class ActiveItinerarySnapshot(
    val tripName: String,
    val dayTitle: String,
    val activities: List<ItineraryActivity>,
    val nowMs: Long
)
