package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridador.vylety.data.local.DocumentOfflineManager
import com.pridador.vylety.data.local.TripCacheStore
import com.pridador.vylety.data.model.ChecklistTemplateSuggestion
import com.pridador.vylety.data.model.DocumentItem
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api: VyletyApi = ApiClient.create(application)
    private val cacheStore = TripCacheStore(application)
    private val documentOfflineManager = DocumentOfflineManager(application)
internal val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)

    /**
     * Delete personal checklist task on the server and drop it from the local state and cache.
     */
    fun deletePersonalChecklistTask(cestaId: Int, taskId: Int, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val response = api.deletePersonalChecklistTask(taskId = taskId)
                // On 401 or 403 the session handler runs and onResult is never called, so the
                // caller gets no callback on this path.
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    removeLocalPersonalChecklistTask(cestaId, taskId)
                    onResult(true, null)
                } else {
                    // The server's own error text wins; otherwise the error body is parsed,
                    // falling back to a message with the HTTP code.
                    val msg = body?.error ?: ApiClient.parseErrorMessage(
                        response.errorBody()?.string(),
                        "Nepodařilo se odstranit položku (HTTP ${response.code()}).",
                    )
                    onResult(false, msg)
                }
            } catch (e: Exception) {
                onResult(false, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    fun searchChecklistTasks(query: String, onResult: (List<ChecklistTemplateSuggestion>) -> Unit) {
        // A query under two characters after trimming returns an empty list without a request; for
        // example " a " gives nothing.
        if (query.trim().length < 2) {
            onResult(emptyList())
            return
        }
        viewModelScope.launch {
            try {
                val response = api.searchChecklistTasks(query = query.trim())
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    onResult(body.data)
                } else {
                    onResult(emptyList())
                }
            } catch (e: Exception) {
                // Failures also return an empty list, so callers cannot tell an error from no
                // matches.
                onResult(emptyList())
            }
        }
    }

    private suspend fun updateLocalChecklistTaskStatus(taskId: Int, isDone: Boolean) {
        // This does nothing unless the user is authenticated and a bundle with a checklist is
        // loaded.
        val authenticatedState = _uiState.value as? AppUiState.Authenticated ?: return
        val bundle = authenticatedState.bundle ?: return
        val checklist = bundle.checklist ?: return

        // The same taskId is matched in both the general and personal lists, so every match in
        // either list flips.
        val updatedGeneral = checklist.general.map { task ->
            if (task.taskId == taskId) task.copy(isDone = isDone) else task
        }
        val updatedPersonal = checklist.personal.map { task ->
            if (task.taskId == taskId) task.copy(isDone = isDone) else task
        }

        val updatedBundle = bundle.copy(
            checklist = checklist.copy(
                general = updatedGeneral,
                personal = updatedPersonal,
            ),
        )
        _uiState.value = authenticatedState.copy(bundle = updatedBundle)
        val tripId = authenticatedState.selectedTripId
        // The UI state is always updated, but the cache is written only when a trip is selected.
        if (tripId != null) {
            cacheStore.saveBundle(tripId, updatedBundle)
        }
    }

    private suspend fun removeLocalPersonalChecklistTask(tripId: Int, taskId: Int) {
        val authenticatedState = _uiState.value as? AppUiState.Authenticated ?: return
        val bundle = authenticatedState.bundle ?: return
        val checklist = bundle.checklist ?: return
        val updatedPersonal = checklist.personal.filter { it.taskId != taskId }
        val updatedBundle = bundle.copy(checklist = checklist.copy(personal = updatedPersonal))
        _uiState.value = authenticatedState.copy(bundle = updatedBundle)
        // The cache is keyed by the trip id the caller passed, not by the selected trip in the UI
        // state.
        cacheStore.saveBundle(tripId, updatedBundle)
    }

    /**
     * Returns false when no trip is selected.
     */
    fun isDocumentCached(doc: DocumentItem): Boolean =
        currentSelectedTripId()?.let { documentOfflineManager.isDocumentCached(it, doc) } ?: false

}
