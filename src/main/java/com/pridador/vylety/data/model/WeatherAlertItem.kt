/*
 * Weather alert decoded with kotlinx.serialization; event is its only non-nullable field.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults rather than failing decoding.
 */
@Serializable
data class WeatherAlertItem(
    val event: String = "",
    val severity: String? = null,
    val headline: String? = null,
    val description: String? = null
)
