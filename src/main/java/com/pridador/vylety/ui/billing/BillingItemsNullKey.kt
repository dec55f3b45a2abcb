package com.pridador.vylety.ui.billing

// Default key selector for the billing list: items get no explicit key.
internal object BillingItemsNullKey : (Any?) -> Nothing?
{
    /**
     * The item is ignored, so every element gets the same null key.
     */
    override fun invoke(item: Any?): Nothing?
    {
        return null
    }
}
