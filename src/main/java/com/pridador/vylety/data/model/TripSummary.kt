/*
 * Holds one trip's summary decoded from serialized data, mapping snake_case keys onto Kotlin
 * property names.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input; idCesty, destinacion and both dates are
 * required, and the dates stay unparsed strings.
 */
@Serializable
data class TripSummary(
    @SerialName("id_cesty") val idCesty: Int,
    val destinacion: String,
    @SerialName("datum_od") val datumOd: String,
    @SerialName("datum_do") val datumDo: String,
    @SerialName("is_past") val isPast: Boolean = false,
    @SerialName("pic_url") val picUrl: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val permissions: TripPermissions = TripPermissions()
)
