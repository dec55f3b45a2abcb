/*
 * Serializable per-trip record; only tripId is required, and every other field is nullable and
 * defaults to null.
 */
package com.pridador.vylety.data.local

import kotlinx.serialization.Serializable

@Serializable
data class TripDocsRecord(
    val tripId: Int,
    val tripEndDateIso: String? = null,
    val deselectedAtMs: Long? = null,
    val manualAccessAtMs: Long? = null
)
