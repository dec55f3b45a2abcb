/*
 * Notification preferences for trips, events and weather, each an on/off flag with an integer
 * interval under snake_case JSON keys.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to their defaults: disabled, interval zero.
 */
@Serializable
data class NotificationSettings(
    @SerialName("notify_trip") val notifyTrip: Boolean = false,
    @SerialName("notify_trip_interval") val notifyTripInterval: Int = 0,
    @SerialName("notify_event") val notifyEvent: Boolean = false,
    @SerialName("notify_event_interval") val notifyEventInterval: Int = 0,
    @SerialName("notify_weather") val notifyWeather: Boolean = false,
    @SerialName("notify_weather_interval") val notifyWeatherInterval: Int = 0,
)
