/*
 * Stacks the short day name above the bold day number, centred in a column. isSelected switches
 * both colours, so the text stays readable on a selected tile's primary fill and on the faded
 * surface-variant fill of the other tiles.
 */
package com.pridador.vylety.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

internal class DashboardItineraryDayLabel(
    private val isSelected: Boolean,
    private val shortDay: String,
    private val dayNum: String,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                shortDay,
                color = if (isSelected) {
                    // The day name uses onPrimary at 85% alpha when selected, so it reads softer
                    // than the full-strength number below it.
                    MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f)
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelSmall,
            )
            // The day number is the tile's main figure, so it uses full-opacity colour, bold
            // weight and the larger titleMedium style.
            Text(
                dayNum,
                color = if (isSelected) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
