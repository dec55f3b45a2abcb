/*
 * Binds a day index to onSelectDay as a no-argument click handler.
 */
package com.pridador.vylety.ui.home

internal class DashboardItineraryDayClick(
    private val onSelectDay: (Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        onSelectDay(idx)
    }
}
