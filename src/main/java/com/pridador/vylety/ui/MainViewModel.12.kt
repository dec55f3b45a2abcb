package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pridador.vylety.data.local.DocumentOfflineManager
import com.pridador.vylety.data.local.DocumentSyncState
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.data.local.TripCacheStore
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.data.model.WeatherLocation
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import com.pridador.vylety.notifications.TripNotificationManager
import com.pridador.vylety.widget.WidgetDataLoader
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val sessionStore = SessionStore(appContext)
    private val cacheStore = TripCacheStore(appContext)
    private val documentOfflineManager = DocumentOfflineManager.getInstance(appContext)
    private val api: VyletyApi = ApiClient.create()
    private val inFlightWeatherKeys = mutableSetOf<String>()
    @Volatile
    private var currentToken: String? = null
    private var hasLoadedProfile = false

    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)
    private var documentPrefetchJob: Job? = null
    private val _documentSyncState = MutableStateFlow(DocumentSyncState())
    private val _deepLinkAttractionState = MutableStateFlow<DeepLinkAttractionState>(DeepLinkAttractionState.Idle)

    companion object {
        // Latitude 50.0 and longitude 14.5 give the key "50.0_14.5".
        fun weatherKey(lat: Double, lon: Double): String = "${lat}_${lon}"
    }

    private suspend fun fetchTripBundle(tripId: Int, forceWeatherRefresh: Boolean) {
        try {
            val bundleResponse = api.getTripBundle(tripId)

            // This is checked before the staleness check, so an expired session always logs out,
            // even if the trip selection changed during the request.
            if (bundleResponse.code() == 401 || bundleResponse.code() == 403) {
                handleUnauthorized()
                return
            }

            // The request suspends, so the user may have logged out or picked another trip
            // meanwhile. A response for a trip that is no longer selected is dropped without
            // touching the state.
            val currentState = _uiState.value as? AppUiState.Authenticated ?: return
            if (currentState.selectedTripId != tripId) return

            val bundlePayload = bundleResponse.body()
            if (bundleResponse.isSuccessful && bundlePayload != null && bundlePayload.success && bundlePayload.trip != null) {
                cacheStore.saveBundle(tripId, bundlePayload)
                // Aktualizovat widget po načtení dat
                WidgetDataLoader.refreshAllWidgets(appContext)
                _uiState.value = currentState.copy(
                    bundle = bundlePayload,
                    isBundleLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                    isOfflineMode = false
                )
                // Spustit správu offline dokumentů pro nově vybranou cestu.
                documentOfflineManager.onTripSelected(tripId, extractTripEndDate(bundlePayload))
                documentOfflineManager.cleanupExpiredTrips()
                // Na pozadí stáhnout trip-level dokumenty do offline úložiště
                triggerDocumentPrefetch(tripId, bundlePayload)
                loadInitialWeatherForBundle(bundlePayload, forceWeatherRefresh)
                if (hasLoadedProfile) {
                    TripNotificationManager.syncScheduledNotifications(
                        context = appContext,
                        bundle = bundlePayload,
                        settings = currentState.notificationSettings
                    )
                } else {
                    loadProfile()
                }
                return
            }

            // The server's error field takes precedence over the parsed error body.
            val errorMessage = bundlePayload?.error ?: ApiClient.parseErrorMessage(
                bundleResponse.errorBody()?.string(),
                "Nepodařilo se načíst detail cesty (HTTP ${bundleResponse.code()})."
            )

            _uiState.value = currentState.copy(isBundleLoading = false, isRefreshing = false, errorMessage = errorMessage)
        } catch (exception: Exception) {
            // The same staleness rule applies on failure, so a late error never overwrites another
            // trip's screen.
            val currentState = _uiState.value as? AppUiState.Authenticated ?: return
            if (currentState.selectedTripId != tripId) return

            // Offline mode is set only when a bundle is already shown. Without one, the user gets
            // a network error instead.
            val errorMessage = if (currentState.bundle != null)
                "Offline režim – zobrazuji uložená data."
            else
                "Chyba sítě při načítání cesty: ${exception.localizedMessage ?: "zkontrolujte připojení"}"

            _uiState.value = currentState.copy(
                isBundleLoading = false,
                isRefreshing = false,
                isOfflineMode = currentState.bundle != null,
                errorMessage = errorMessage
            )
        }
    }

    private fun loadInitialWeatherForBundle(bundle: TripBundleResponse, force: Boolean) {
        val trip = bundle.trip ?: return
        val effectiveWeatherLocations = when {
            trip.weatherLocations.isNotEmpty() -> trip.weatherLocations
            // Coordinates of exactly 0.0/0.0 are treated as "no location".
            trip.lat != 0.0 || trip.lon != 0.0 -> listOf(
                WeatherLocation(trip.destinacion, trip.lat, trip.lon)
            )
            else -> emptyList()
        }
        // This guard is required because coerceIn(0, -1) would throw on an empty list.
        if (effectiveWeatherLocations.isEmpty()) return
        // An out-of-range index is clamped. For example, with 2 locations, an index of 5 becomes 1
        // and -3 becomes 0.
        val preferred = effectiveWeatherLocations[
            trip.initialWeatherLocationIndex.coerceIn(0, effectiveWeatherLocations.lastIndex)
        ]
        fetchWeatherLocation(preferred.lat, preferred.lon, force)
    }

    private suspend fun handleUnauthorized() {
        // The prefetch is cancelled first so it stops before the offline documents are cleared.
        documentPrefetchJob?.cancel()
        currentToken = null
        // Resetting this flag makes the next successful bundle load the profile again.
        hasLoadedProfile = false
        inFlightWeatherKeys.clear()
        sessionStore.clear()
        cacheStore.clearAll()
        // Vymazat offline dokumenty při odhlášení.
        documentOfflineManager.clearAll()
        _documentSyncState.value = DocumentSyncState()
        _deepLinkAttractionState.value = DeepLinkAttractionState.Idle
        TripNotificationManager.cancelAllScheduled(appContext)
        WidgetDataLoader.refreshAllWidgets(appContext)
        _uiState.value = AppUiState.Unauthenticated(
            errorMessage = "Platnost přihlášení vypršela. Přihlaste se znovu."
        )
    }
}
