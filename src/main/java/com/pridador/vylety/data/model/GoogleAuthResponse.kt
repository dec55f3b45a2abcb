/*
 * Authentication reply whose fields all have defaults, so missing JSON keys decode as success
 * false and null token, user and error.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GoogleAuthResponse(
    val success: Boolean = false,
    val token: String? = null,
    val user: UserInfo? = null,
    val error: String? = null
)
