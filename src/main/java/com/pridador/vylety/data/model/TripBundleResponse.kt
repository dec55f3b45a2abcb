/*
 * Holds the server's response with all data for one trip. Every field has a default, so keys
 * missing from the JSON do not stop decoding. Exchange rates are kept as raw JSON and are turned
 * into typed items only when the caller passes its own Json instance to parsedExchangeRates.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Odpověď se všemi daty jednoho výletu.
 */
@Serializable
data class TripBundleResponse(
    val success: Boolean = false,
    @SerialName("server_now_ms") val serverNowMs: Long = 0L,
    @SerialName("google_maps_api_key") val googleMapsApiKey: String? = null,
    val trip: TripDetail? = null,
    val itinerary: List<ItineraryDay> = emptyList(),
    val accommodations: List<AccommodationItem> = emptyList(),
    val attractions: List<AttractionItem> = emptyList(),
    val dining: List<DiningItem> = emptyList(),
    val documents: DocumentsBundle? = null,
    val checklist: ChecklistBundle? = null,
    val contacts: List<ContactItem> = emptyList(),
    val insurance: List<InsurancePolicy> = emptyList(),
    val billing: BillingBundle? = null,
    @SerialName("trip_currencies") val tripCurrencies: List<String> = emptyList(),
    @SerialName("exchange_rates") val exchangeRatesRaw: JsonElement? = null,
    val error: String? = null,
) {
    /**
     * Převede [exchangeRatesRaw] pomocí [json] na mapu kurzů; položky, které nejdou dekódovat, přeskočí.
     */
    fun parsedExchangeRates(json: Json): Map<String, ExchangeRateItem> {
        // A missing value, a JSON null, an array or a primitive all give an empty map.
        val obj = exchangeRatesRaw as? JsonObject ?: return emptyMap()
        return buildMap {
            // Each key of the JSON object becomes the map key for its decoded rate.
            obj.forEach { (key, el) ->
                runCatching {
                    // runCatching drops only the failing entry. For example, an object with a
                    // valid "EUR" entry and a "USD" entry that is a plain string yields a map with
                    // just EUR.
                    put(key, json.decodeFromJsonElement(ExchangeRateItem.serializer(), el))
                }
            }
        }
    }
}
