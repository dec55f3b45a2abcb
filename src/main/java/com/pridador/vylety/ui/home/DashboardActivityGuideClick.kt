/*
 * Binds one itinerary activity to the guide callback as a no-argument click handler that passes
 * that activity on.
 */
package com.pridador.vylety.ui.home

import com.pridador.vylety.data.model.ItineraryActivity

internal class DashboardActivityGuideClick(
    private val onOpenGuide: (ItineraryActivity) -> Unit,
    private val act: ItineraryActivity,
) : () -> Unit {
    override fun invoke() {
        onOpenGuide(act)
    }
}
