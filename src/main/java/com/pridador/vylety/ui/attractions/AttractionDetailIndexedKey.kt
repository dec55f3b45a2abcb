/*
 * Adapts a key function taking index and image into an index-only key lookup over items.
 */
package com.pridador.vylety.ui.attractions

import com.pridador.vylety.data.model.AttractionImage

internal class AttractionDetailIndexedKey(
    private val key: (Int, AttractionImage) -> Any,
    private val items: List<AttractionImage>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
