package com.pridador.vylety.ui.home

/** Content type of the day row: every item shares the same (null) type. */
internal class DashboardItineraryDayType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The read only enforces the bounds check: an out-of-range index throws here, as the key
        // lookup does.
        items[i]
        return null
    }
}
