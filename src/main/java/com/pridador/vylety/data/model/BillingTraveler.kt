/*
 * Decodes a billing traveler from JSON, mapping the traveling_id key to travelingId.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingTraveler(
    @SerialName("traveling_id") val travelingId: Int = 0,
    val jmeno: String = ""
)
