package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Navržená šablona checklistu. */
@Serializable
data class ChecklistTemplateSuggestion(
    @SerialName("template_id")
    val templateId: String = "",
    @SerialName("nazev_stitku")
    val nazevStitku: String = ""
)
