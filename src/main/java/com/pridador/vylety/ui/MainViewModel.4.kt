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

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val appContext = application.applicationContext
    private val sessionStore = SessionStore(appContext)
    private val cacheStore = TripCacheStore(appContext)
    internal val documentOfflineManager = DocumentOfflineManager(appContext)
    internal val api: VyletyApi = ApiClient.create { sessionStore.readToken() }

    internal val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)
    internal val _documentSyncState = MutableStateFlow(DocumentSyncState())
    private var documentPrefetchJob: Job? = null
    private var hasLoadedProfile = false

    fun selectTrip(tripId: Int) {
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        // Re-selecting the current trip is a no-op only once its bundle is loaded; a selection
        // without a bundle runs again to retry loading.
        if (current.selectedTripId == tripId && current.bundle != null) return
        // Stop document prefetching for the previous trip before switching to the new one.
        documentPrefetchJob?.cancel()
        viewModelScope.launch {
            sessionStore.saveSelectedTripId(tripId)
            val cachedBundle = cacheStore.loadBundle(tripId)
            val cachedCalcCurrency = sessionStore.getCalcCurrency(tripId)
            documentOfflineManager.onTripSelected(tripId, extractTripEndDate(cachedBundle))
            documentOfflineManager.cleanupExpiredTrips()

            // Show cached data right away while the bundle is fetched from the network.
            _uiState.value = current.copy(
                selectedTripId = tripId,
                bundle = cachedBundle,
                isRefreshing = true,
                isLoadingTrip = cachedBundle == null,
                isOfflineMode = cachedBundle != null,
                errorMessage = null,
                calcCurrency = cachedCalcCurrency
            )
            WidgetDataLoader.refreshAllWidgets(appContext)
            if (cachedBundle != null) {
                refreshCachedDocsSnapshot(tripId, cachedBundle)
                loadInitialWeatherForBundle(cachedBundle, force = false)
            } else {
                // Without a cached bundle, reset document sync state to the new trip so the
                // previous trip's progress is not shown.
                _documentSyncState.value = DocumentSyncState(tripId = tripId)
            }
            fetchTripBundle(tripId, forceWeather = false)
        }
    }

    fun loadProfile() {
        val authState = _uiState.value as? AppUiState.Authenticated ?: return
        viewModelScope.launch {
            registerFcmTokenAsync()
            _uiState.value = authState.copy(isLoadingProfile = true)
            try {
                val response = api.getProfile()

                // Only 401 and 403 end the session; other failures keep the user signed in.
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }

                val body = response.body()
                // Re-read the state after the network call instead of reusing authState, so
                // changes made while the request was pending are not overwritten.
                val current = _uiState.value as? AppUiState.Authenticated ?: return@launch

                if (!response.isSuccessful || body == null || !body.success) {
                    // Keep the session and only clear the loading flag.
                    _uiState.value = current.copy(isLoadingProfile = false)
                    return@launch
                }

                // A response without notification settings keeps the existing ones.
                val notifications = body.notifications ?: current.notificationSettings
                hasLoadedProfile = true

                // A missing or blank calendar URL falls back to one built from the user's
                // travelingId.
                val appCalendarUrl = body.calendarUrl?.takeIf { it.isNotBlank() }
                    ?: ApiClient.calendarExportFallbackUrl(current.user.travelingId)
                    
                _uiState.value = current.copy(
                    isLoadingProfile = false,
                    notificationSettings = notifications,
                    appCalendarUrl = appCalendarUrl
                )
                // The bundle may still be null here if the trip has not loaded.
                TripNotificationManager.syncScheduledNotifications(appContext, current.bundle, notifications)
            } catch (e: Exception) {
                // Do not force logout on profile fetch failure.
                val current = _uiState.value as? AppUiState.Authenticated ?: return@launch
                _uiState.value = current.copy(isLoadingProfile = false)
            }
        }
    }
}
