package com.pridador.vylety.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Stažené APK aktualizací v adresáři aplikace a jejich instalace přes FileProvider. */
object AppUpdateInstaller {
    private const val AUTHORITY = "com.pridador.vylety.fileprovider"

    private fun updatesDir(context: Context): File = File(context.filesDir, "updates")

    fun apkFileForVersion(context: Context, versionCode: Int): File =
        File(updatesDir(context), "vylety-$versionCode.apk")

    /** Removes every downloaded APK whose version is not above the installed one. */
    fun cleanUpStaleUpdates(context: Context, installedVersionCode: Int) {
        updatesDir(context).listFiles()?.forEach { file ->
            val version = file.name.removePrefix("vylety-").substringBefore('.').toIntOrNull()
            if (version == null || version <= installedVersionCode) file.delete()
        }
    }

    /** Clears the folder before a new download. */
    fun cleanupOldApks(context: Context) {
        updatesDir(context).listFiles()?.forEach { it.delete() }
    }

    fun install(context: Context, apkFile: File) {
        val uri = FileProvider.getUriForFile(context, AUTHORITY, apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
