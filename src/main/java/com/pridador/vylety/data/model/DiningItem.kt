/*
 * Holds one dining place decoded from JSON, with coordinates kept as strings and parsed on demand.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to that default instead of
 * failing.
 */
@Serializable
data class DiningItem(
    @SerialName("dining_id")    val diningId: Int = 0,
    val name: String = "",
    val type: String? = null,
    val consumption: String? = null,
    @SerialName("opening_hours") val openingHours: String? = null,
    val perex: String? = null,
    @SerialName("content_main") val contentMain: String? = null,
    @SerialName("practical_info") val practicalInfo: String? = null,
    @SerialName("website_url")  val websiteUrl: String? = null,
    val lat: String? = null,
    val lon: String? = null,
    @SerialName("nazev_mista")  val nazevMista: String? = null,
    @SerialName("main_image_url") val mainImageUrl: String? = null,
    val images: List<DiningImage> = emptyList()
) {
    /**
     * Yields null for missing, unparsable or zero text, e.g. "50.08" gives 50.08, while "0" and
     * "abc" give null.
     */
    val latDouble: Double? get() = lat?.toDoubleOrNull()?.takeIf { it != 0.0 }
    /**
     * Same rule as latDouble, so either coordinate can be null independently.
     */
    val lonDouble: Double? get() = lon?.toDoubleOrNull()?.takeIf { it != 0.0 }
}
