/*
 * Serializable record of one scheduled trip alarm, with its notification id, trigger time and
 * shown text.
 */
package com.pridador.vylety.notifications

import kotlinx.serialization.Serializable

@Serializable
data class ScheduledAlarmItem(
    val tripId: Int,
    val type: String,
    val notificationId: Int,
    val triggerAtMs: Long,
    val title: String,
    val body: String
)
