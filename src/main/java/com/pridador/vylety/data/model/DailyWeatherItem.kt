/*
 * Holds one weather entry for kotlinx.serialization; JSON keys match the property names, and
 * missing keys take the defaults.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DailyWeatherItem(
    val startTime: String = "",
    val temperatureMax: Double = 0.0,
    val temperatureMin: Double = 0.0,
    val weatherCode: Int = 0,
)
