package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so absent JSON keys decode as an empty string or zero.
 */
@Serializable
data class HourlyWeatherItem(
    val startTime: String = "",
    val temperature: Double = 0.0,
    val weatherCode: Int = 0,
)
