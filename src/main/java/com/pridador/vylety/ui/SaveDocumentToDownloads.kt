/*
 * Copies a downloaded document into the public Downloads folder and reports a status message.
 * saveDocumentToDownloads runs saveDocumentOutcome on Dispatchers.IO and turns any exception into
 * a false result for onResult. From Android Q onward the copy goes through a MediaStore insert;
 * older versions write the file directly into the Downloads directory.
 */
package com.pridador.vylety.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.pridador.vylety.data.model.DocumentItem

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.saveDocumentToDownloads(
    doc: DocumentItem,
    file: File,
    onResult: (Boolean, String) -> Unit,
) {
    // onResult runs after withContext returns, so it runs on the caller's dispatcher rather than
    // on IO.
    val result = withContext(Dispatchers.IO) {
        runCatching { saveDocumentOutcome(appContext, doc, file) }
    }
    result.fold(
        onSuccess = { message -> onResult(true, message) },
        onFailure = { error ->
            onResult(false, "Uložení selhalo: ${error.localizedMessage ?: "neznámá chyba"}")
        },
    )
}

/**
 * Copies the document into the public Downloads folder and returns the message naming where it
 * went.
 */
internal fun saveDocumentOutcome(context: Context, doc: DocumentItem, file: File): String {
    val name = doc.userFileName.ifBlank { file.name }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            // A type such as "application/pdf" is stored, while "pdf" or null is skipped.
            doc.fileType?.takeIf { "/" in it }?.let { put(MediaStore.Downloads.MIME_TYPE, it) }
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        // error() throws IllegalStateException, which runCatching in the caller turns into a
        // failure message.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("Nelze vytvořit soubor ve Stažených souborech.")
        resolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } }
            ?: error("Nelze zapisovat do Stažených souborů.")
    } else {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        // overwrite = true replaces an existing file with the same name.
        file.copyTo(File(dir, name), overwrite = true)
    }
    return "Uloženo do Stažených souborů: $name"
}
