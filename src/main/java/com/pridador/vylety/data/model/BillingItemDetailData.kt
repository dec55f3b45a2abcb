/*
 * Serializable holder of an optional billing item and an integer participants list; either falls
 * back to its default when missing.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BillingItemDetailData(
    val item: BillingItem? = null,
    val participants: List<Int> = emptyList(),
)
