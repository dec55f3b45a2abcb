/*
 * Gives each strip entry a null content type after reading the day, so out-of-range indexes throw.
 */
package com.pridador.vylety.ui.itinerary

import com.pridador.vylety.data.model.ItineraryDay

internal class StripContentTypeLambda(
  private val items: List<ItineraryDay>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    this.items[index]
    return null
  }
}
