package com.pridador.vylety

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pridador.vylety.data.model.TripSummary

private class TripRowItem(
    private val items: List<TripSummary>,
    private val selectedTripId: Int?,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // Index must lie within items, otherwise this throws.
        val trip = items[index]
        val isSelected = trip.idCesty == selectedTripId
        // Keyed on onSelect and trip, so the same lambda survives recompositions and lets
        // TripRowCard skip.
        val onClick = remember(onSelect, trip) { { onSelect(trip.idCesty) } }
        TripRowCard(trip, isSelected, onClick)
    }
}
