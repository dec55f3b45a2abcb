/*
 * Serializable place name with latitude and longitude; each field has a default value when
 * omitted.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WeatherLocation(
    val name: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0
)
