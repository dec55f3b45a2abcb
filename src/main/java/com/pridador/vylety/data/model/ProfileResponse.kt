/*
 * Decoded reply with a success flag, an optional calendar URL, nested notification settings and an
 * optional error message.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val success: Boolean = false,
    @SerialName("calendar_url") val calendarUrl: String? = null,
    val notifications: NotificationSettings? = null,
    val error: String? = null,
)
