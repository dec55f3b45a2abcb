package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Jedna úloha checklistu. */
@Serializable
data class ChecklistTask(
    @SerialName("task_id")
    val taskId: Int = 0,
    @SerialName("nazev_stitku")
    val nazevStitku: String = "",
    @SerialName("is_done")
    val isDone: Boolean = false
)
