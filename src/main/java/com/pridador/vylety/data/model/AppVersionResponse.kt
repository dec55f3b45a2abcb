/*
 * Models a JSON app-version reply, with its download link, changelog and history, for
 * kotlinx.serialization.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode as false, 0, empty or null.
 */
@Serializable
data class AppVersionResponse(
    val success: Boolean = false,
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    @SerialName("apk_url") val apkUrl: String = "",
    val changelog: String? = null,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    val history: List<AppVersionHistoryEntry> = emptyList(),
)
