package com.pridador.vylety.ui.home

/** Maps an index of the activity list to the key built from the index and its item. */
internal class DashboardItineraryActivityKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must be a valid index. Lazy lists also require the returned keys to be unique.
     */
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
