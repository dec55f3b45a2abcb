package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridador.vylety.data.local.DocumentOfflineManager
import com.pridador.vylety.data.local.DocumentSyncState
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.data.local.TripCacheStore
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import com.pridador.vylety.notifications.TripNotificationManager
import com.pridador.vylety.widget.WidgetDataLoader
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    private val api: VyletyApi,
    private val sessionStore: SessionStore,
    private val cacheStore: TripCacheStore,
    private val documentOfflineManager: DocumentOfflineManager,
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)
    private val _documentSyncState = MutableStateFlow(DocumentSyncState())
    private val _deepLinkAttractionState = MutableStateFlow<DeepLinkAttractionState>(DeepLinkAttractionState.Idle)
    private val inFlightWeatherKeys = mutableSetOf<String>()
    private var documentPrefetchJob: Job? = null
    private var hasLoadedProfile = false
    private val appContext = application.applicationContext
    @Volatile
    private var currentToken: String? = null

    fun addWalletFunds(
        cestaId: Int,
        walletId: Int,
        amount: String,
        cost: String,
        onResult: (Boolean, String?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val response =
                    api.addWalletFunds(
                        walletId = walletId,
                        amount = amount.replace(',', '.').trim(),
                        cost = cost.replace(',', '.').trim(),
                    )
                // On 401/403 the session is handed to handleUnauthorized and onResult is never
                // called for this attempt.
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (!response.isSuccessful || body?.success != true) {
                    onResult(false, body?.error ?: ApiClient.parseErrorMessage(response.errorBody()?.string(), "Nepodařilo se vložit prostředky (HTTP ${response.code()})."))
                    return@launch
                }
                // Trip data is refetched before success is reported.
                fetchTripBundle(cestaId, forceWeather = false)
                onResult(true, null)
            } catch (error: Exception) {
                onResult(false, "Chyba sítě: ${error.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Prefetch is cancelled before the offline documents are cleared below.
            documentPrefetchJob?.cancel()
            // The FCM token is unregistered while the session is still valid, before api.logout;
            // failures are ignored.
            val fcmToken = fetchFcmToken()
            if (!fcmToken.isNullOrBlank()) {
                runCatching { api.unregisterFcmToken(fcmToken) }
            }
            try {
                api.logout()
            } catch (_: Exception) {
                // Local logout must still complete.
            }
            currentToken = null
            hasLoadedProfile = false
            inFlightWeatherKeys.clear()
            sessionStore.clear()
            cacheStore.clearAll()
            documentOfflineManager.clearAll()
            _documentSyncState.value = DocumentSyncState()
            _deepLinkAttractionState.value = DeepLinkAttractionState.Idle
            TripNotificationManager.cancelAllScheduled(appContext)
            WidgetDataLoader.refreshAllWidgets(appContext)
            // Set last, so the UI shows the logged-out state only after local data, notifications
            // and widgets are reset.
            _uiState.value = AppUiState.Unauthenticated()
        }
    }

    companion object {
        /**
         * Key joins the raw coordinates, e.g. weatherKey(50.08, 14.42) gives "50.08_14.42".
         */
        fun weatherKey(lat: Double, lon: Double): String = "${lat}_$lon"
    }
}
