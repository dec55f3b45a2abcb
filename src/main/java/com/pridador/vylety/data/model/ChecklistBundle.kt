/*
 * Holds checklist tasks in general and personal lists; a missing list deserializes as empty.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistBundle(
    val general: List<ChecklistTask> = emptyList(),
    val personal: List<ChecklistTask> = emptyList()
)
