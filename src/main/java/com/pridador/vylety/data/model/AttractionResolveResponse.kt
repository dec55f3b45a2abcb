/*
 * Holds the decoded JSON result of resolving an attraction, mapping snake_case keys to Kotlin
 * properties.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode; a missing attraction_id becomes 0, not
 * null.
 */
@Serializable
data class AttractionResolveResponse(
    val success: Boolean = false,
    val mode: String? = null,
    @SerialName("trip_id") val tripId: Int? = null,
    @SerialName("attraction_id") val attractionId: Int = 0,
    val attraction: AttractionItem? = null,
    @SerialName("google_maps_api_key") val googleMapsApiKey: String? = null,
    val error: String? = null
)
