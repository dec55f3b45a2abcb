/*
 * Models one attraction image decoded from JSON.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys default to id 0, a null url and not main.
 */
@Serializable
data class AttractionImage(
    @SerialName("image_id") val imageId: Int = 0,
    val url: String? = null,
    @SerialName("is_main") val isMain: Boolean = false,
)
