/*
 * Holds one itinerary activity decoded from snake_case JSON, with @SerialName mapping each key to
 * a camelCase property. Every property has a default, so a missing key falls back to null, an
 * empty string, 0L or false. Flags such as is_food and the coordinates arrive as strings. The two
 * getters below turn the coordinates into doubles.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every constructor parameter has a default, decoding succeeds even when keys are absent.
 * In that case each timestamp reads 0L, so code reading it should treat 0 as unset.
 */
@Serializable
data class ItineraryActivity(
    @SerialName("activity_id")             val activityId: Int? = null,
    val destination:                        String? = null,
    @SerialName("start_time")             val startTime: String? = null,
    @SerialName("end_time")               val endTime: String? = null,
    val description:                        String = "",
    val link:                               String? = null,
    @SerialName("link_description")       val linkDescription: String? = null,
    @SerialName("guide_status")           val guideStatus: String? = null,
    @SerialName("guide_title")            val guideTitle: String? = null,
    val guide:                              String? = null,
    @SerialName("maps_url")               val mapsUrl: String? = null,
    val lat:                                String? = null,
    val lon:                                String? = null,
    @SerialName("is_food")                val isFood: String? = null,
    @SerialName("is_trip")                val isTrip: String? = null,
    @SerialName("is_poi")                 val isPoi: String? = null,
    @SerialName("is_accommodation")       val isAccommodation: String? = null,
    @SerialName("transport_mode")         val transportMode: String? = null,
    @SerialName("activity_date")          val activityDate: String? = null,
    @SerialName("end_date")               val endDate: String? = null,
    @SerialName("day_name")               val dayName: String? = null,
    @SerialName("accommodation_id")        val accommodationId: Int? = null,
    @SerialName("attraction_id")           val attractionId: Int? = null,
    @SerialName("start_timestamp_ms")     val startTimestampMs: Long = 0L,
    @SerialName("day_end_timestamp_ms")   val dayEndTimestampMs: Long = 0L,
    @SerialName("end_timestamp_ms")       val endTimestampMs: Long = 0L,
    @SerialName("next_day_start_timestamp_ms") val nextDayStartTimestampMs: Long = 0L,
    @SerialName("tz_abbr")                val tzAbbr: String? = null,
    @SerialName("tz_end_abbr")            val tzEndAbbr: String? = null,
    @SerialName("image_url")                val imageUrl: String? = null,
    @SerialName("is_continuation")        val isContinuation: Boolean = false,
) {
    // The getter has no backing field, so it is recomputed on each access and is not serialized. A
    // missing, unparseable or exactly zero value gives null. For example, "48.2" gives 48.2, while
    // "0" and "abc" both give null.
    val latDouble: Double? get() = lat?.toDoubleOrNull()?.takeIf { it != 0.0 }
    // This follows the same rule as latDouble but checks the value on its own, so lonDouble can be
    // null while latDouble is not.
    val lonDouble: Double? get() = lon?.toDoubleOrNull()?.takeIf { it != 0.0 }
}
