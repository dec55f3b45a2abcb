/*
 * Serializable trip index; both fields have defaults, so omitted keys decode to no active trip and
 * no records.
 */
package com.pridador.vylety.data.local

import kotlinx.serialization.Serializable

@Serializable
data class TripDocsIndex(
    val activeTripId: Int? = null,
    val trips: Map<Int, TripDocsRecord> = emptyMap()
)
