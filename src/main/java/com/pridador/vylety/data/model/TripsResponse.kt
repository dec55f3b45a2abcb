/*
 * Decoded trips reply in which every field has a default, so absent JSON keys give false, null or
 * an empty list rather than a decode error.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TripsResponse(
    val success: Boolean = false,
    @SerialName("default_trip_id") val defaultTripId: Int? = null,
    val trips: List<TripSummary> = emptyList(),
    val error: String? = null,
)
