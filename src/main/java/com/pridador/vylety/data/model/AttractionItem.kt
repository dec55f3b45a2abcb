/*
 * Holds one attraction record decoded with kotlinx.serialization, where coordinates and entry
 * price arrive as text and are parsed on read by computed getters. Every field has a default, so
 * decoding still succeeds when a key is absent.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttractionItem(
    @SerialName("attraction_id")    val attractionId: Int = 0,
                                    val name: String = "",
                                    val perex: String? = null,
    @SerialName("content_main")     val contentMain: String? = null,
    @SerialName("practical_info")   val practicalInfo: String? = null,
                                    val recommendation: String? = null,
    @SerialName("transport_info")   val transportInfo: String? = null,
    @SerialName("opening_hours")    val openingHours: String? = null,
    @SerialName("visit_time")       val visitTime: String? = null,
                                    val duration: String? = null,
    @SerialName("entry_price")      val entryPriceRaw: String? = null,
                                    val currency: String? = null,
    @SerialName("website_url")      val websiteUrl: String? = null,
                                    val lat: String? = null,
                                    val lon: String? = null,
    @SerialName("nazev_mista")      val nazevMista: String? = null,
    @SerialName("main_image_url")   val mainImageUrl: String? = null,
                                    val images: List<AttractionImage> = emptyList(),
                                    val occurrences: List<AttractionOccurrence> = emptyList()
) {
    /** Souřadnice jsou serializovány jako string */
    val latDouble: Double? get() = lat?.toDoubleOrNull()?.takeIf { it != 0.0 }
    /**
     * A value of zero is treated as missing, like text that fails to parse. "0" and "abc" both
     * give null, while "14.42" gives 14.42. The price getter instead falls back to 0.0, so "5,00"
     * becomes 5.0.
     */
    val lonDouble: Double? get() = lon?.toDoubleOrNull()?.takeIf { it != 0.0 }

    /** Cena je serializována jako string ("5,00") */
    val entryPriceDouble: Double get() = entryPriceRaw?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
}
