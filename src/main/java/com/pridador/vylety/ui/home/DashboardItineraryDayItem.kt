/*
 * Draws one itinerary day as a 54dp rounded tile: the day name's first two letters in upper case
 * above the day-of-month taken from the dash-separated date. The tile gets the primary fill when
 * its index equals selectedIndex. A click reports that index through DashboardItineraryDayClick,
 * and DashboardItineraryDayLabel draws the text.
 */
package com.pridador.vylety.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.ItineraryDay
import java.util.Locale

/** Item content for one day in the itinerary day row. */
internal class DashboardItineraryDayItem(
    private val items: List<ItineraryDay>,
    private val selectedIndex: Int,
    private val onSelectDay: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val day = items[itemIndex]
        val isSelected = itemIndex == selectedIndex
        val parts = day.date.split("-")
        // Takes the third dash-separated part of the date; if the date has fewer than three parts,
        // this is empty.
        val dayNum = parts.getOrNull(2).orEmpty()
        // Locale.ROOT keeps the upper-casing the same on every device locale; names shorter than
        // two characters are kept whole.
        val shortDay = day.dayName.take(2).uppercase(Locale.ROOT)
        val shape = RoundedCornerShape(14.dp)
        // The click handler is remembered per callback and index, so recomposition does not
        // allocate a new one.
        Surface(
            onClick = remember(onSelectDay, itemIndex) { DashboardItineraryDayClick(onSelectDay, itemIndex) },
            modifier = Modifier.size(54.dp),
            shape = shape,
            color = if (isSelected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
            },
        ) {
            DashboardItineraryDayLabel(isSelected, shortDay, dayNum)()
        }
    }
}
