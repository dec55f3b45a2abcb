/*
 * Maps every image index to a null content type; reading items[i] first still throws on an
 * out-of-range index.
 */
package com.pridador.vylety.ui.attractions

import com.pridador.vylety.data.model.AttractionImage

internal class AttractionDetailIndexedContentType(
    private val items: List<AttractionImage>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
