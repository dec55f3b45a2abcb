/*
 * One release-history entry decoded from JSON; the defaults let entries that lack a field still
 * decode.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppVersionHistoryEntry(
    @SerialName("version_name") val versionName: String = "",
    val date: String? = null,
    val changes: List<String> = emptyList(),
)
