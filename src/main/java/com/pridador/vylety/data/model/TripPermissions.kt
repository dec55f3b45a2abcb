/*
 * Maps a serialized record of eight snake_case boolean flags onto one immutable value, one
 * property for each key.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent from the input, kotlinx.serialization uses the property's default of false,
 * so an omitted permission decodes as not granted rather than failing.
 */
@Serializable
data class TripPermissions(
    @SerialName("is_follower")        val isFollower: Boolean = false,
    @SerialName("allow_billing")      val allowBilling: Boolean = false,
    @SerialName("allow_checklist")    val allowChecklist: Boolean = false,
    @SerialName("allow_documents")    val allowDocuments: Boolean = false,
    @SerialName("allow_attractions")  val allowAttractions: Boolean = false,
    @SerialName("allow_insurance")    val allowInsurance: Boolean = false,
    @SerialName("allow_contacts")     val allowContacts: Boolean = false,
    @SerialName("allow_dining")       val allowDining: Boolean = false
)
