/*
 * Bundles the two texts, icons, accent color and click callback for one tile; bgIcon falls back to
 * icon unless given.
 */
package com.pridador.vylety.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class QuickTileData(
    val subtitle: String,
    val title: String,
    val icon: ImageVector,
    val bgIcon: ImageVector = icon,
    val accent: Color,
    val onClick: () -> Unit
)
