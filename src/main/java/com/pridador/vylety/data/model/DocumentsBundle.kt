/*
 * Holds document items grouped into four serializable category lists.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so a category missing from the input decodes as an empty list.
 */
@Serializable
data class DocumentsBundle(
    val personal:      List<DocumentItem> = emptyList(),
    val trip:          List<DocumentItem> = emptyList(),
    val accommodation: List<DocumentItem> = emptyList(),
    val insurance:     List<DocumentItem> = emptyList()
)
