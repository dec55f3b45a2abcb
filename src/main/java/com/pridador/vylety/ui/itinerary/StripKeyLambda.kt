/*
 * Turns a key function of (index, day) into a key lookup by index alone; out-of-range indexes
 * throw.
 */
package com.pridador.vylety.ui.itinerary

import com.pridador.vylety.data.model.ItineraryDay

internal class StripKeyLambda(
  private val key: (Int, ItineraryDay) -> Any,
  private val items: List<ItineraryDay>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = this.key(index, this.items[index])
}
