/*
 * Holds trip billing totals decoded from JSON; snake_case keys map to camelCase properties, and
 * absent keys decode as 0.0.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingStats(
    @SerialName("total_trip_cost") val totalTripCost: Double = 0.0,
    @SerialName("my_share") val myShare: Double = 0.0,
    val balance: Double = 0.0,
    val advance: Double = 0.0
)
