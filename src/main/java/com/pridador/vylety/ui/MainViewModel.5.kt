package com.pridador.vylety.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import com.pridador.vylety.notifications.TripNotificationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile
    private var currentToken: String? = null
    private var hasLoadedProfile = false
    private val appContext: Context = application.applicationContext
    private val api: VyletyApi = ApiClient.api
    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)

    companion object {
        // Joins the default Double text forms, e.g. 50.08 and 14.42 give "50.08_14.42"; 50.0 stays
        // "50.0".
        fun weatherKey(lat: Double, lon: Double): String = "${lat}_$lon"
    }

    fun updateNotificationSetting(
        type: String,
        enabled: Boolean,
        interval: Int,
        onResult: (Boolean, String?) -> Unit
    ) {
        // Outside an authenticated session this is a no-op and onResult is never called.
        val state = _uiState.value as? AppUiState.Authenticated ?: return
        val previous = state.notificationSettings
        // Apply the change locally first; it is rolled back if the server rejects it.
        val optimistic = when (type) {
            "notify_trip" -> previous.copy(tripEnabled = enabled, tripInterval = interval)
            "notify_event" -> previous.copy(eventEnabled = enabled, eventInterval = interval)
            "notify_weather" -> previous.copy(weatherEnabled = enabled, weatherInterval = interval)
            else -> previous
        }
        _uiState.value = state.copy(notificationSettings = optimistic)
        viewModelScope.launch {
            try {
                val response = api.updateNotificationSetting(
                    type = type,
                    enabled = if (enabled) 1 else 0,
                    interval = interval
                )
                // On 401/403, onResult is never called and the optimistic settings are not rolled
                // back.
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    hasLoadedProfile = true
                    val current = _uiState.value as? AppUiState.Authenticated
                    // Schedules from the optimistic settings the server just accepted. The bundle
                    // is taken fresh and is null if the session ended meanwhile.
                    TripNotificationManager.syncScheduledNotifications(appContext, current?.bundle, optimistic)
                    onResult(true, null)
                    return@launch
                }
                (_uiState.value as? AppUiState.Authenticated)?.let {
                    // Restores the snapshot taken before the change, so any other change to
                    // notificationSettings made in the meantime is overwritten too. Nothing is
                    // restored once the state has left Authenticated.
                    _uiState.value = it.copy(notificationSettings = previous)
                }
                val error = body?.error ?: ApiClient.parseErrorMessage(
                    response.errorBody()?.string(),
                    "Nepodařilo se uložit nastavení notifikací (HTTP ${response.code()})."
                )
                onResult(false, error)
            } catch (e: Exception) {
                (_uiState.value as? AppUiState.Authenticated)?.let {
                    _uiState.value = it.copy(notificationSettings = previous)
                }
                onResult(false, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    fun sendServerTestPush(testType: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val token = fetchFcmToken()
            // A null or blank token is reported before any request is made.
            if (token.isNullOrBlank()) {
                onResult(false, "Nepodařilo se získat FCM token z Firebase.")
                return@launch
            }
            try {
                val response = api.testFcmPush(
                    fcmToken = token,
                    testType = testType,
                    deviceName = currentDeviceName()
                )
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    onResult(true, null)
                    return@launch
                }
                val error = body?.error ?: ApiClient.parseErrorMessage(
                    response.errorBody()?.string(),
                    "Odeslání ze serveru selhalo (HTTP ${response.code()})."
                )
                onResult(false, error)
            } catch (e: Exception) {
                onResult(false, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    private fun registerFcmTokenAsync() {
        viewModelScope.launch {
            // Registration only makes sense for a signed-in session.
            if (currentToken.isNullOrBlank()) return@launch
            val fcmToken = fetchFcmToken() ?: return@launch
            // Failures are only logged and the response is not checked, so callers never learn the
            // outcome.
            runCatching {
                api.registerFcmToken(fcmToken = fcmToken, deviceName = currentDeviceName())
            }.onFailure {
                Log.w("VyletyFcm", "Registrace FCM tokenu selhala: ${it.message}")
            }
        }
    }
}
