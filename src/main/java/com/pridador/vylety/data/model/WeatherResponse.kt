/*
 * Carries hourly, daily and alert lists plus an optional error message; omitted lists decode as
 * empty and the error as null.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WeatherResponse(
    val hourly: List<HourlyWeatherItem> = emptyList(),
    val daily: List<DailyWeatherItem> = emptyList(),
    val alerts: List<WeatherAlertItem> = emptyList(),
    val error: String? = null,
)
