/*
 * Serializable result that carries a success flag and optional error text.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as success false with no error.
 */
@Serializable
data class SimpleResponse(val success: Boolean = false, val error: String? = null)
