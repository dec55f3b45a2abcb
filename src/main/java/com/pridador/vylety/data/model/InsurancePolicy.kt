/*
 * Describes one insurance policy with its attached documents, decoded from JSON whose snake_case
 * keys map onto the properties.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let any key be absent; only insuredPersons accepts an explicit null.
 */
@Serializable
data class InsurancePolicy(
    @SerialName("insurance_id") val insuranceId: Int = 0,
    val insurer: String = "",
    @SerialName("policy_number") val policyNumber: String = "",
    @SerialName("assistance_phone") val assistancePhone: String = "",
    @SerialName("insured_persons") val insuredPersons: String? = null,
    val documents: List<InsuranceDoc> = emptyList(),
)
