package com.pridador.vylety.ui.attractions

import com.pridador.vylety.data.model.AttractionItem

/** Maps an item index to the content type of the item at that index. */
internal class AttractionsItemContentType(
    private val contentType: (AttractionItem) -> Any?,
    private val items: List<AttractionItem>,
) : (Int) -> Any? {
    /**
     * i must index items; the item's own content type is returned.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
