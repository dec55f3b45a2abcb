/*
 * Describes one trip as decoded from JSON, mapping snake_case keys onto Kotlin properties.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the first four fields are required, so decoding without them throws; dates stay unparsed
 * strings, and any other missing key falls back to its default, such as 0.0 coordinates or index
 * 0.
 */
@Serializable
data class TripDetail(
    @SerialName("id_cesty") val idCesty: Int,
    val destinacion: String,
    @SerialName("datum_od") val datumOd: String,
    @SerialName("datum_do") val datumDo: String,
    @SerialName("pic_url") val picUrl: String? = null,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    @SerialName("is_storage_offline") val isStorageOffline: Boolean = false,
    val permissions: TripPermissions = TripPermissions(),
    @SerialName("has_content") val hasContent: TripHasContent = TripHasContent(),
    @SerialName("initial_day_index") val initialDayIndex: Int = 0,
    @SerialName("initial_contact_index") val initialContactIndex: Int = 0,
    @SerialName("weather_locations") val weatherLocations: List<WeatherLocation> = emptyList(),
    @SerialName("initial_weather_location_index") val initialWeatherLocationIndex: Int = 0,
)
