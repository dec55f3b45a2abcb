/*
 * Pairs a document with an index number that travels with it.
 */
package com.pridador.vylety.ui.documents

import com.pridador.vylety.data.model.DocumentItem

internal data class IndexedDocument(
    val doc: DocumentItem,
    val globalIndex: Int
)
