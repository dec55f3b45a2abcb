package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridador.vylety.data.local.DocumentDownloadPolicy
import com.pridador.vylety.data.local.DocumentOfflineManager
import com.pridador.vylety.data.local.DocumentSyncState
import com.pridador.vylety.data.model.DocumentItem
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.data.remote.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)
    internal val documentOfflineManager = DocumentOfflineManager(application)
    internal val _docDownloadPolicy = MutableStateFlow<DocumentDownloadPolicy>(documentOfflineManager.getDownloadPolicy())
    internal val _documentSyncState = MutableStateFlow(DocumentSyncState())
    private var documentPrefetchJob: Job? = null

    fun fetchDocumentFile(
        doc: DocumentItem,
        forceDownload: Boolean = false,
        onResult: (File?, String?) -> Unit
    ) {
        // State is read before launching, so the download uses the trip that was selected when the
        // call was made. Without an authenticated state, the trip id falls back to 0 and there is
        // no bundle.
        val auth = _uiState.value as? AppUiState.Authenticated
        val currentBundle = auth?.bundle
        val tripId = auth?.selectedTripId ?: 0
        val tripEndDate = extractTripEndDate(currentBundle)
        viewModelScope.launch {
            val localFile = documentOfflineManager.documentFile(tripId, doc)
            // A zero-length file counts as not cached and is downloaded again. forceDownload skips
            // the cache entirely.
            if (!forceDownload && localFile.exists() && localFile.length() > 0L) {
                documentOfflineManager.markManualAccess(tripId, tripEndDate)
                onResult(localFile, null)
                return@launch
            }
            if (doc.downloadUrl.isBlank()) {
                onResult(null, "Dokument nemá platnou adresu ke stažení.")
                return@launch
            }

            try {
                val response = withContext(Dispatchers.IO) {
                    fetchDocumentResponse(doc)
                }
                // On 401/403, onResult is not called, and handleUnauthorized takes over.
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }

                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    val message = ApiClient.parseErrorMessage(
                        response.errorBody()?.string(),
                        "Dokument se nepodařilo stáhnout (HTTP ${response.code()})."
                    )
                    onResult(null, message)
                    return@launch
                }

                val file = documentOfflineManager.saveStreamToFile(
                    tripId = tripId,
                    doc = doc,
                    input = body.byteStream()
                )
                documentOfflineManager.markManualAccess(tripId, tripEndDate)
                // The cached-docs snapshot is refreshed only when the bundle was known at call
                // time.
                currentBundle?.let { refreshCachedDocsSnapshot(tripId, it) }
                onResult(file, null)
            } catch (e: Exception) {
                onResult(null, "Chyba při stahování dokumentu: ${e.localizedMessage ?: "zkontrolujte připojení"}")
            }
        }
    }

    fun saveDocumentToDownloads(doc: DocumentItem, onResult: (Boolean, String?) -> Unit) {
        // This goes through the cache, so an already downloaded file is copied without a network
        // request.
        fetchDocumentFile(doc) { file, error ->
            if (file == null) {
                onResult(false, error ?: "Nepodařilo se získat soubor.")
                return@fetchDocumentFile
            }

            viewModelScope.launch {
                saveDocumentCopy(doc, file, onResult)
            }
        }
    }

    private fun triggerDocumentPrefetch(tripId: Int, bundle: TripBundleResponse?) {
        // Any earlier pass is cancelled, so at most one prefetch job is held for this view model.
        documentPrefetchJob?.cancel()

        val allDocs = extractAllDocuments(bundle)
        val cachedIds = documentOfflineManager.getCachedDocIds(tripId, allDocs)
        // Counts are published before any early return, so the cached totals are correct even when
        // nothing will be downloaded.
        _documentSyncState.value = DocumentSyncState(
            tripId = tripId,
            isSyncing = false,
            cachedCount = cachedIds.size,
            totalDocuments = allDocs.size,
            cachedDocumentIds = cachedIds
        )
        if (allDocs.isEmpty()) return

        val policy = _docDownloadPolicy.value
        if (!documentOfflineManager.canAutoDownloadNow(policy)) return
        if (documentOfflineManager.isTripExpired(extractTripEndDate(bundle))) return

        // Documents without a download URL are never prefetched, so they can stay uncached.
        val missingDocs = allDocs
            .filterNot { cachedIds.contains(it.documentId) }
            .filter { it.downloadUrl.isNotBlank() }

        if (missingDocs.isEmpty()) return

        documentPrefetchJob = viewModelScope.launch(Dispatchers.IO) {
            val updatedIds = cachedIds.toMutableSet()
            missingDocs.forEach { doc ->
                if (!isActive) return@forEach

                val existingFile = documentOfflineManager.documentFile(tripId, doc)
                // The file may have been saved by fetchDocumentFile after cachedIds was computed.
                if (existingFile.exists() && existingFile.length() > 0L) {
                    updatedIds += doc.documentId
                    return@forEach
                }

                try {
                    val response = fetchDocumentResponse(doc)
                    if (response.code() == 401 || response.code() == 403) {
                        // An auth failure ends the whole pass. The final isSyncing = false update
                        // is then skipped.
                        return@launch (this@MainViewModel::handleUnauthorized)()
                    }

                    val body = response.body() ?: return@forEach
                    if (!response.isSuccessful) return@forEach
                    documentOfflineManager.saveStreamToFile(tripId, doc, body.byteStream())
                    updatedIds += doc.documentId

                    // State is updated after every saved document. For example, with 2 cached docs
                    // out of 5, the first success publishes 3/5.
                    _documentSyncState.value = DocumentSyncState(
                        tripId = tripId,
                        isSyncing = true,
                        cachedCount = updatedIds.size,
                        totalDocuments = allDocs.size,
                        cachedDocumentIds = updatedIds.toSet()
                    )
                } catch (_: Exception) {
                    // Ignorujeme jednotlivé dopadlé dokumenty, aby se nezastavil celý pass.
                }
            }
            // If another trip's state replaced this one meanwhile, this publishes an empty state
            // for this trip.
            val latestState = _documentSyncState.value.takeIf { it.tripId == tripId } ?: DocumentSyncState(tripId = tripId)
            _documentSyncState.value = latestState.copy(isSyncing = false)
        }
    }

    private fun refreshCachedDocsSnapshot(tripId: Int, bundle: TripBundleResponse) {
        val allDocs = extractAllDocuments(bundle)
        val cachedIds = documentOfflineManager.getCachedDocIds(tripId, allDocs)
        val current = _documentSyncState.value
        _documentSyncState.value = DocumentSyncState(
            tripId = tripId,
            isSyncing = current.tripId == tripId && current.isSyncing,
            cachedCount = cachedIds.size,
            totalDocuments = allDocs.size,
            cachedDocumentIds = cachedIds
        )
    }

    private fun extractAllDocuments(bundle: TripBundleResponse?): List<DocumentItem> {
        val documents = bundle?.documents ?: return emptyList()
        // A document listed in several categories counts once. The first occurrence wins, in the
        // order personal, trip, accommodation, insurance.
        return (documents.personal + documents.trip + documents.accommodation + documents.insurance)
            .distinctBy { it.documentId }
    }

    private fun extractTripEndDate(bundle: TripBundleResponse?): String? {
        return bundle?.trip?.datumDo
    }

    private fun currentSelectedTripId(): Int? {
        return (_uiState.value as? AppUiState.Authenticated)?.selectedTripId
    }

}
