/*
 * Wallet entry decoded with kotlinx.serialization; the JSON key wallet_id fills walletId.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode without error.
 */
@Serializable
data class WalletItem(
    @SerialName("wallet_id") val walletId: Int = 0,
    val currency: String = "",
    val balance: String? = null
)
