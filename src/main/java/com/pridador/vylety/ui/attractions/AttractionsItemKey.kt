/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.pridador.vylety.ui.attractions

import com.pridador.vylety.data.model.AttractionItem

internal class AttractionsItemKey(
    private val key: (AttractionItem) -> Any,
    private val items: List<AttractionItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
