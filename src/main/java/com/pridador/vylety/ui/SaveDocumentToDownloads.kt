package com.pridador.vylety.ui

import com.pridador.vylety.data.model.DocumentItem

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.saveDocumentToDownloads(
    doc: DocumentItem,
    file: File,
    onResult: (Boolean, String) -> Unit,
) {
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
