/*
 * Draws one 54dp rounded tile for a day, showing a two-letter weekday over the day of the month.
 * The tile uses the primary color when its index equals activeDayIndex. Tapping it runs a
 * DayStripScrollAction built from the shared list states, the active index and the
 * programmatic-scroll flag.
 */
package com.pridador.vylety.ui.itinerary

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.ItineraryDay
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

internal class StripItemLambda(
  private val items: List<ItineraryDay>,
  private val activeDayIndex: MutableIntState,
  private val scope: CoroutineScope,
  private val listState: LazyListState,
  private val expectedPinnedHeaderHeightPx: Int,
  private val stripState: LazyListState,
  private val isProgrammaticScroll: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val day = this.items[index]
    val isSelected = index == this.activeDayIndex.intValue
    // Uses the third part of the date split on dashes, so a value shaped like YYYY-MM-DD gives DD.
    // A date with fewer than three parts gives an empty string.
    val dayNumber = day.date.split("-").getOrNull(2).orEmpty()
    // Upper-cases with Locale.ROOT so the result does not change with the device language. A
    // one-letter name stays one letter.
    val weekday = day.dayName.take(2).uppercase(Locale.ROOT)
    val shape = RoundedCornerShape(14.dp)
    val containerColor =
      if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    // The cached action is rebuilt only when one of these keys changes. isProgrammaticScroll is
    // not a key, so a new holder passed later is ignored until another key changes.
    Surface(
      onClick = remember(activeDayIndex, index, this.scope, listState, expectedPinnedHeaderHeightPx, stripState) {
        DayStripScrollAction(
          index = index,
          scope = this.scope,
          activeDayIndex = this.activeDayIndex,
          listState = this.listState,
          expectedPinnedHeaderHeightPx = this.expectedPinnedHeaderHeightPx,
          stripState = this.stripState,
          isProgrammaticScroll = this.isProgrammaticScroll,
        )
      },
      modifier = Modifier.size(54.dp),
      shape = shape,
      color = containerColor,
    ) {
      DayStripItemContent(
        isSelected = isSelected,
        weekday = weekday,
        dayNumber = dayNumber,
      )
    }
  }
}
