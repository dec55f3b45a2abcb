/*
 * A serializable record of one exchange rate, with every field defaulted so that partial input
 * still decodes.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRateItem(
    val code: String = "",
    val rate: Double = 0.0,
    val date: String = "",
    @SerialName("is_manual") val isManual: Int = 0
)
