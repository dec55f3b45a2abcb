/*
 * Holds the icon, text label and the container, content and border colors that style one board
 * type.
 */
package com.pridador.vylety.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeBoardTypeMeta(
    val icon: ImageVector,
    val label: String,
    val containerColor: Color,
    val contentColor: Color,
    val borderColor: Color,
)
