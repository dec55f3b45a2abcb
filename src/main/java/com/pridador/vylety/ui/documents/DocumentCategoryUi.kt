/*
 * Bundles a category's display look with the indexed documents shown under it.
 */
package com.pridador.vylety.ui.documents

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class DocumentCategoryUi(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val accent: Color,
    val docs: List<IndexedDocument>
)
