package com.pridador.vylety.ui.dining

/** Content type of every item is null; the item is only looked up. */
class IndexedItemContentType(
    private val items: List<*>
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? {
        // Kept so an out-of-range index still throws, as in IndexedItemKey.
        items[index]
        return null
    }
}
