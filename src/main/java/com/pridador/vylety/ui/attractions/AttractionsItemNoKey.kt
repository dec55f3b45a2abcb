package com.pridador.vylety.ui.attractions

import com.pridador.vylety.data.model.AttractionItem

/** Returns null for every item. */
internal object AttractionsItemNoKey : (AttractionItem) -> Nothing? {
    /**
     * No item has a key of its own; every call yields null.
     */
    override fun invoke(item: AttractionItem): Nothing? = null
}
