/*
 * Renders one trip summary from a list as a clickable card in a lazy list. Item looks up the trip
 * at an index, marks it selected when its idCesty equals selectedTripId, and passes a remembered
 * click handler to TripRowCard. The card changes its container colour for the selected trip and
 * shows the destination, the date range and a marker for past trips.
 */
package com.pridador.vylety

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.TripSummary

internal class TripRowItem(
    private val items: List<TripSummary>,
    private val selectedTripId: Int?,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or the lookup throws.
        val trip = items[index]
        // A null selectedTripId leaves every card unselected.
        val isSelected = trip.idCesty == selectedTripId
        // Keying remember on onSelect and trip keeps the same lambda across recompositions until
        // either of them changes.
        val onClick = remember(onSelect, trip) { { onSelect(trip.idCesty) } }
        TripRowCard(trip, isSelected, onClick)
    }
}

@Composable
private fun TripRowCard(trip: TripSummary, isSelected: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(trip.destinacion, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                "${trip.datumOd} – ${trip.datumDo}" + if (trip.isPast) " • proběhlá" else "",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
