/*
 * Decoded user record: JSON without traveling_id or name fails to decode, while email and avatar
 * may be missing and become null.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    @SerialName("traveling_id") val travelingId: Int,
    val name: String,
    val email: String? = null,
    val avatar: String? = null,
)
