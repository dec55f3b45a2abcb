/*
 * Serializable model of one itinerary day: its date, a day name under JSON key day_name,
 * activities and accommodations.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date is required when decoding; absent fields fall back to their empty defaults.
 */
@Serializable
data class ItineraryDay(
    val date: String,
    @SerialName("day_name") val dayName: String = "",
    val activities: List<ItineraryActivity> = emptyList(),
    val accommodations: List<AccommodationItem> = emptyList(),
)
