/*
 * Makes a list item key by passing an index and the list element at that index to key.
 */
package com.pridador.vylety.ui.dining

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any
{
    override fun invoke(index: Int) = key(index, items[index])
}
