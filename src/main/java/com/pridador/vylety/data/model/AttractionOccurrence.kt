package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Výskyt atrakce v itineráři; každé pole má výchozí hodnotu. */
@Serializable
data class AttractionOccurrence(
    val date: String = "",
    @SerialName("day_name") val dayName: String = "",
    @SerialName("start_time") val startTime: String? = null,
)
