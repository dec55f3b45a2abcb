package com.pridador.vylety.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MainViewModel(
    application: Application,
    private val sessionStore: SessionStore,
    internal val api: VyletyApi
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)
    private val inFlightWeatherKeys = mutableSetOf<String>()

    // Resolves to null when the token cannot be obtained.
    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { continuation ->
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!continuation.isActive) return@addOnCompleteListener

                continuation.resume(if (task.isSuccessful) task.result else null)
            }
        } catch (t: Throwable) {
            // getInstance() or token can throw, for example when Firebase is not initialised; the
            // caller then gets null instead of an exception.
            if (continuation.isActive) {
                continuation.resume(null)
            }
        }
    }

    private fun currentDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // An empty manufacturer always matches here, so the model alone is used. This avoids
        // repeating the brand when the model already starts with it.
        val full = if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model".trim()
        }
        return full.ifBlank { "Android" }
    }

    fun saveCalcCurrency(currencyCode: String) {
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        val tripId = current.selectedTripId ?: return
        viewModelScope.launch {
            sessionStore.saveCalcCurrency(tripId, currencyCode)
            // Update UI state with the saved currency
            val updated = _uiState.value
            if (updated is AppUiState.Authenticated) {
                _uiState.value = updated.copy(calcCurrency = currencyCode)
            }
        }
    }

    fun fetchWeatherLocation(lat: Double, lon: Double, force: Boolean = false) {
        // Exactly 0,0 is treated as no known location and is skipped.
        if (lat == 0.0 && lon == 0.0) return
        val key = weatherKey(lat, lon)
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        if (!force && current.weatherByKey.containsKey(key)) return
        // add() returns false when the key is already present, so a second request for the same
        // coordinates is dropped while one is still in flight.
        if (!inFlightWeatherKeys.add(key)) return

        viewModelScope.launch {
            loadWeather(force, key, lat, lon)
        }
    }

    fun toggleChecklistTask(taskId: Int, isDone: Boolean, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // The change is applied locally first and reverted below if the server rejects it or
            // the request fails.
            updateLocalChecklistTaskStatus(taskId, isDone)
            try {
                val response = api.updateChecklistTaskStatus(taskId = taskId, isDone = if (isDone) 1 else 0)
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    onResult(true, null)
                } else {
                    updateLocalChecklistTaskStatus(taskId, !isDone)
                    val serverMsg = body?.error ?: ApiClient.parseErrorMessage(response.errorBody()?.string(), "Nepodařilo se uložit stav úkolu (HTTP ${response.code()}).")
                    onResult(false, serverMsg)
                }
            } catch (e: Exception) {
                updateLocalChecklistTaskStatus(taskId, !isDone)
                onResult(false, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    fun addPersonalChecklistTask(cestaId: Int, taskValue: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val trimmed = taskValue.trim()
                val response = api.addPersonalChecklistTask(cestaId = cestaId, taskValue = trimmed)
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    fetchTripBundle(cestaId, false)
                    onResult(true, null)
                } else {
                    val serverMsg = body?.error ?: ApiClient.parseErrorMessage(response.errorBody()?.string(), "Nepodařilo se přidat položku (HTTP ${response.code()}).")
                    onResult(false, serverMsg)
                }
            } catch (e: Exception) {
                onResult(false, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    companion object {
        /**
         * Uses the full Double text, e.g. 50.08 and 14.42 give "50.08_14.42", so slightly
         * different coordinates get separate keys.
         */
        fun weatherKey(lat: Double, lon: Double): String = "${lat}_${lon}"
    }
}
