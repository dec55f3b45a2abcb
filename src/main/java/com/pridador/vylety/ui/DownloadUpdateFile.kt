/*
 * Streams an update download into a temporary sibling file, publishing throttled Downloading
 * progress through _updateDownloadState, then moves the finished temp file onto targetFile and
 * returns it. AppUpdateInstaller.cleanupOldApks runs before anything is written.
 */
package com.pridador.vylety.ui

import com.pridador.vylety.update.AppUpdateInstaller

import java.io.File

import okhttp3.ResponseBody

suspend fun MainViewModel.downloadUpdateFile(
    targetFile: File,
    body: ResponseBody,
    totalBytes: Long,
): File {
    AppUpdateInstaller.cleanupOldApks(appContext)
    targetFile.parentFile?.mkdirs()

    // Writing to "<name>.tmp" keeps a partial download off the target path; a leftover temp file
    // is deleted first.
    val tmpFile = File(targetFile.parentFile, "${targetFile.name}.tmp")
    if (tmpFile.exists()) tmpFile.delete()

    body.byteStream().use { input ->
        tmpFile.outputStream().use { output ->
            val buffer = ByteArray(16 * 1024)
            var totalDownloaded = 0L
            var bytesRead = input.read(buffer)
            var lastProgressUpdate = 0L

            while (bytesRead >= 0) {
                output.write(buffer, 0, bytesRead)
                totalDownloaded += bytesRead

                // Throttle progress updates, but always report the final chunk
                val now = System.currentTimeMillis()
                // The first chunk always reports because lastProgressUpdate starts at 0; with
                // totalBytes 1000, reaching 1000 reports even 30 ms after the last update.
                if (now - lastProgressUpdate >= 120L || (totalBytes > 0 && totalDownloaded >= totalBytes)) {
                    // For 512 of 2048 bytes this gives 25; an unknown size (zero or negative)
                    // gives null.
                    val progress = if (totalBytes > 0) {
                        ((totalDownloaded * 100L) / totalBytes).toInt().coerceIn(0, 100)
                    } else {
                        null
                    }
                    _updateDownloadState.value = AppUpdateDownloadState.Downloading(
                        progressPercent = progress,
                        downloadedBytes = totalDownloaded,
                        totalBytes = totalBytes,
                    )
                    lastProgressUpdate = now
                }
                bytesRead = input.read(buffer)
            }
            output.flush()
        }
    }

    if (targetFile.exists()) {
        targetFile.delete()
    }
    // If the rename fails, the temp file is copied over the target and then removed.
    if (!tmpFile.renameTo(targetFile)) {
        // Fall back to copying when the rename fails
        tmpFile.copyTo(targetFile, overwrite = true)
        tmpFile.delete()
    }
    return targetFile
}
