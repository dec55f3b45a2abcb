/*
 * Builds one itinerary day entry: it looks up the day by index and passes it to FullDaySection
 * together with the shared dining list, the two open flags and the open callbacks. The long-press
 * and guide callbacks are built around the two MutableState holders, and the phone callback wraps
 * the Context.
 */
package com.pridador.vylety.ui.itinerary

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pridador.vylety.data.model.DiningItem
import com.pridador.vylety.data.model.ItineraryActivity
import com.pridador.vylety.data.model.ItineraryDay

internal class DayItemLambda(
  private val items: List<ItineraryDay>,
  private val diningSpots: List<DiningItem>,
  private val canOpenAttractions: Boolean,
  private val canOpenDining: Boolean,
  private val onOpenAttraction: (ItineraryActivity) -> Unit,
  private val onOpenDining: (DiningItem) -> Unit,
  private val context: Context,
  private val accDialogActivity: MutableState<ItineraryActivity?>,
  private val guideActivity: MutableState<ItineraryActivity?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val day = this.items[index]
    // The remember calls keep the same callback objects across recompositions. Only the phone
    // callback is rebuilt, and only when context changes; the other two keep the first state
    // holder they saw.
    FullDaySection(
      day = day,
      diningSpots = this.diningSpots,
      canOpenAttractions = this.canOpenAttractions,
      canOpenDining = this.canOpenDining,
      onLongPressAccName = remember { DayAccDialogListLambda(accDialogActivity) },
      onOpenGuide = remember { DayGuideActivityLambda(guideActivity) },
      onOpenAttraction = this.onOpenAttraction,
      onOpenDining = this.onOpenDining,
      onPhoneClick = remember(context) { DayContextLambda(context) },
    )
  }
}
