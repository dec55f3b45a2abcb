/*
 * Holds the icon, label and container, content and border colors for showing one itinerary board
 * type.
 */
package com.pridador.vylety.ui.itinerary

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ItineraryBoardTypeMeta(
    val icon: ImageVector,
    val label: String,
    val containerColor: Color,
    val contentColor: Color,
    val borderColor: Color,
)
