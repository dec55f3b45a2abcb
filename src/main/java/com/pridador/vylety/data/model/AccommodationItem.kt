/*
 * Holds one accommodation record decoded from snake_case JSON keys, and turns its text coordinates
 * into nullable doubles.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a JSON object missing any key still decodes, with name falling
 * back to an empty string.
 */
@Serializable
data class AccommodationItem(
    @SerialName("accommodation_id") val accommodationId: Int? = null,
    val name: String = "",
    val address: String? = null,
    @SerialName("check_in_date") val checkInDate: String? = null,
    @SerialName("check_in_time") val checkInTime: String? = null,
    @SerialName("check_out_date") val checkOutDate: String? = null,
    @SerialName("check_out_time") val checkOutTime: String? = null,
    @SerialName("board_type") val boardType: String? = null,
    val link: String? = null,
    @SerialName("maps_url") val mapsUrl: String? = null,
    val lat: String? = null,
    val lon: String? = null
) {
    // Parsed coordinates; unparseable values and 0.0 are treated as missing.
    val latDouble: Double?
        get() = lat?.toDoubleOrNull()?.takeIf { it != 0.0 }
    /**
     * For example, "14.42" gives 14.42, while "0", "0.0" or "abc" give null.
     */
    val lonDouble: Double?
        get() = lon?.toDoubleOrNull()?.takeIf { it != 0.0 }
}
