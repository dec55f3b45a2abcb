package com.pridador.vylety.ui.billing

import com.pridador.vylety.data.model.BillingItem

// Maps a list index to the content type of the billing item at that position.
internal class BillingItemsContentType(
    private val contentType: (BillingItem) -> Any?,
    private val items: List<BillingItem>,
) : (Int) -> Any?
{
    /**
     * Same index bounds as the key mapper; a null content type passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
