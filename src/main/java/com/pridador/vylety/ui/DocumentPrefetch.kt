/*
 * Downloads a trip's missing documents one at a time through the API and saves each one to local
 * storage. After every saved file it publishes progress to the view model's document sync state.
 * The state is first set to syncing with the already cached ids. The finally block then clears the
 * syncing flag on every exit: a policy stop, an auth failure, a finished loop or cancellation.
 */
package com.pridador.vylety.ui

import android.util.Log
import com.pridador.vylety.data.local.DocumentSyncState
import com.pridador.vylety.data.model.DocumentItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.prefetchDocuments(
    cachedIds: Set<Int>,
    tripId: Int,
    docs: List<DocumentItem>,
    missingDocs: List<DocumentItem>
) {
    // Starts from the cached ids, so with 3 of 5 documents cached, one successful download reports
    // downloadedCount 4 of totalCount 5.
    val updatedCached = cachedIds.toMutableSet()
    _documentSyncState.value = DocumentSyncState(
        tripId = tripId,
        isSyncing = true,
        downloadedCount = updatedCached.size,
        totalCount = docs.size,
        cachedDocIds = updatedCached.toSet()
    )
    try {
        missingDocs.forEach { doc ->
            // Stop the whole prefetch once automatic downloads are no longer allowed
            if (!documentOfflineManager.canAutoDownloadNow(_docDownloadPolicy.value)) {
                return
            }
            try {
                val resp = api.downloadFile(doc.downloadUrl)
                if (resp.code() == 401 || resp.code() == 403) {
                    // Access denied ends the prefetch
                    withContext(Dispatchers.Main) { handleUnauthorized() }
                    return
                }
                val body = resp.body()
                if (!resp.isSuccessful || body == null) {
                    // A failed or empty response skips only this document, and the loop moves on
                    // to the next one.
                    return@forEach
                }
                documentOfflineManager.saveStreamToFile(tripId, doc, body.byteStream())
                updatedCached.add(doc.documentId)
                _documentSyncState.value = DocumentSyncState(
                    tripId = tripId,
                    isSyncing = true,
                    downloadedCount = updatedCached.size,
                    totalCount = docs.size,
                    cachedDocIds = updatedCached.toSet()
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it.
                throw e
            } catch (e: Exception) {
                Log.w("VyletyDocsPrefetch", "Stažení dokumentu ${doc.documentId} selhalo: ${e.message}")
            }
        }
    } finally {
        val current = _documentSyncState.value
        // Only a state that still belongs to this trip is closed, so a newer sync for another trip
        // is not overwritten.
        if (current.tripId == tripId) {
            _documentSyncState.value = DocumentSyncState(
                tripId = tripId,
                isSyncing = false,
                downloadedCount = updatedCached.size,
                totalCount = docs.size,
                cachedDocIds = updatedCached.toSet()
            )
        }
    }
}
