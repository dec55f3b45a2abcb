/*
 * Describes one contact for kotlinx.serialization, mapping three properties to snake_case JSON
 * keys.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys decode to 0, an empty name or null.
 */
@Serializable
data class ContactItem(
    @SerialName("contact_id") val contactId: Int = 0,
    val name: String = "",
    @SerialName("nazev_mista") val nazevMista: String? = null,
    val address: String? = null,
    val phone: String? = null,
    @SerialName("emergency_line") val emergencyLine: String? = null,
)
