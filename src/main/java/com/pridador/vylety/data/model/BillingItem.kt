/*
 * Holds one billing cost decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties and turning two raw JSON flags into Booleans on each read.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so keys missing from the JSON take those defaults.
 */
@Serializable
data class BillingItem(
    @SerialName("id_polozky") val idPolozky: Int = 0,
    @SerialName("datum_nakladu") val datumNakladu: String = "",
    val popis: String = "",
    @SerialName("castka_puvodni") val castkaPuvodni: Double = 0.0,
    @SerialName("mena_puvodni") val menaPuvodni: String = "CZK",
    @SerialName("castka_kc") val castkaKc: Double = 0.0,
    @SerialName("zpusob_platby") val zpusobPlatby: String = "karta",
    @SerialName("je_privatni") val jePrivatniRaw: JsonElement? = null,
    @SerialName("payers_names") val payersNames: String = "",
    @SerialName("is_payer") val isPayerRaw: JsonElement? = null,
    @SerialName("wallet_id") val walletId: Int? = null
) {
    /**
     * The flags are kept as raw JsonElement values and parsed by parseFlexBool on every access,
     * not once when decoding.
     */
    val isPrivate: Boolean get() = parseFlexBool(jePrivatniRaw)
    val isPayer: Boolean get() = parseFlexBool(isPayerRaw)
}
