/*
 * Models one billing payload that kotlinx.serialization decodes from JSON: a few settings plus
 * optional stats and lists of items, travelers and wallets.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON becomes 0, false, null or an empty
 * list instead of failing decoding; SerialName maps the properties whose JSON keys differ.
 */
@Serializable
data class BillingBundle(
    @SerialName("id_vyuctovani") val idVyuctovani: Int = 0,
    @SerialName("povolit_zalohy") val povolitZalohy: Boolean = false,
    @SerialName("allowed_currencies") val allowedCurrencies: List<String> = emptyList(),
    val stats: BillingStats? = null,
    val items: List<BillingItem> = emptyList(),
    val travelers: List<BillingTraveler> = emptyList(),
    @SerialName("user_wallets") val userWallets: List<WalletItem> = emptyList(),
    @SerialName("trip_wallets") val tripWallets: List<WalletItem> = emptyList(),
)
