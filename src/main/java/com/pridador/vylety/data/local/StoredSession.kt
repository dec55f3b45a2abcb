package com.pridador.vylety.data.local

import com.pridador.vylety.data.model.UserInfo

/**
 * Stored session snapshot — token, user and the selected trip.
 */
data class StoredSession(
    val token: String,
    val user: UserInfo,
    val selectedTripId: Int?,
)
