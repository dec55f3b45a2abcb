package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

/** Kde má výlet content. */
@Serializable
data class TripHasContent(
    val itinerary: Boolean = false,
    val attractions: Boolean = false,
    val dining: Boolean = false,
    val checklist: Boolean = false,
    val documents: Boolean = false,
    val billing: Boolean = false,
    val insurance: Boolean = false,
    val contacts: Boolean = false,
)
