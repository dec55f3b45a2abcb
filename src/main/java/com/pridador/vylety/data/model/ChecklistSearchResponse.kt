/*
 * Search result carrying template suggestions, a success flag and an optional error message.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistSearchResponse(
    val success: Boolean = false,
    val data: List<ChecklistTemplateSuggestion> = emptyList(),
    val error: String? = null
)
