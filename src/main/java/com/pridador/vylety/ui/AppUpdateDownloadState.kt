/*
 * Sealed set of update-download states, so a `when` over it must handle idle, in-progress byte
 * counts with an optional percentage, an APK file ready to install, and an error message.
 */
package com.pridador.vylety.ui

import java.io.File

sealed interface AppUpdateDownloadState {
    data object Idle : AppUpdateDownloadState

    data class Downloading(
        val progressPercent: Int?,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : AppUpdateDownloadState

    data class ReadyToInstall(val apkFile: File) : AppUpdateDownloadState

    data class Error(val message: String) : AppUpdateDownloadState
}
