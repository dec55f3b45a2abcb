/*
 * Serializable image record whose snake_case JSON keys map to properties, with absent fields
 * taking defaults.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiningImage(
    @SerialName("image_id") val imageId: Int = 0,
    val url: String? = null,
    @SerialName("is_main") val isMain: Boolean = false
)
