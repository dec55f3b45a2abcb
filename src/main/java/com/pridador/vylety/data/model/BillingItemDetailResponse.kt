/*
 * Serializable envelope with a success flag, optional detail data and optional error text; absent
 * fields decode to false or null.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BillingItemDetailResponse(
    val success: Boolean = false,
    val data: BillingItemDetailData? = null,
    val error: String? = null,
)
