package com.pridador.vylety.ui.billing

import com.pridador.vylety.data.model.BillingItem

// Maps a list index to the key of the billing item at that position.
internal class BillingItemsKey(
    private val key: (BillingItem) -> Any,
    private val items: List<BillingItem>,
) : (Int) -> Any
{
    // The index must lie within items, or the list lookup throws.
    override fun invoke(index: Int): Any = key(items[index])
}
