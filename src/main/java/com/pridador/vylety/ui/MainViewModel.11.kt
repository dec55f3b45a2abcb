package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.data.local.TripCacheStore
import com.pridador.vylety.data.model.NotificationSettings
import com.pridador.vylety.data.model.UserInfo
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api: VyletyApi = ApiClient.api
    private val sessionStore = SessionStore(application)
    private val cacheStore = TripCacheStore(application)
    private val _uiState: MutableStateFlow<AppUiState>

    /**
     * Loads the trip list, picks the selected trip and publishes state. It then fetches that
     * trip's bundle. Errors never escape; they become an errorMessage in the authenticated state.
     */
    private suspend fun loadTripsAndBundle(
        user: UserInfo,
        preferredTripId: Int?,
        forceWeatherRefresh: Boolean,
    ) {
        try {
            val response = api.getTrips()
            // Auth failures are checked before the body is read and end the load here, without
            // touching the current state.
            if (response.code() == 401 || response.code() == 403) {
                handleUnauthorized()
                return
            }
            val body = response.body()
            // Any other failure keeps the previous trips, selection and bundle. Offline is flagged
            // only when a bundle is already on screen.
            if (!response.isSuccessful || body == null || !body.success) {
                val message = body?.error ?: ApiClient.parseErrorMessage(
                    raw = response.errorBody()?.string(),
                    fallback = "Nepodařilo se načíst seznam cest (HTTP ${response.code()}).",
                )
                val currentState = _uiState.value as? AppUiState.Authenticated
                _uiState.value = AppUiState.Authenticated(
                    currentUser = user,
                    trips = currentState?.trips ?: emptyList(),
                    selectedTripId = currentState?.selectedTripId ?: preferredTripId,
                    bundle = currentState?.bundle,
                    weatherByKey = currentState?.weatherByKey ?: emptyMap(),
                    weatherErrorsByKey = currentState?.weatherErrorsByKey ?: emptyMap(),
                    savedCalcCurrency = currentState?.savedCalcCurrency,
                    notificationSettings =
                        currentState?.notificationSettings
                            ?: NotificationSettings(),
                    calendarUrl =
                        currentState?.calendarUrl
                            ?: ApiClient.calendarExportFallbackUrl(user.travelingId),
                    isWorking = false,
                    isRefreshingTrip = false,
                    isOffline = currentState?.bundle != null,
                    errorMessage = message,
                )
                return
            }

            // The trip list is cached before any selection logic, so later failures can fall back
            // to it.
            cacheStore.saveTrips(body)
            // Selection order: the preferred trip if it is still in the list, then the server
            // default, then the first trip. With preferred 7 and trips [3, 5], the result is the
            // default or 3. It is null only when the list is empty and there is no default.
            val selectedTripId =
                preferredTripId?.takeIf { candidate -> body.trips.any { it.idCesty == candidate } }
                    ?: body.defaultTripId
                    ?: body.trips.firstOrNull()?.idCesty
            // The selection is persisted only when a trip exists. An empty list leaves the stored
            // id untouched.
            if (selectedTripId != null) {
                sessionStore.saveSelectedTripId(selectedTripId)
            }
            val savedCalcCurrency =
                selectedTripId?.let { sessionStore.getCalcCurrency(it) }
            val currentState = _uiState.value as? AppUiState.Authenticated
            val current = currentState?.bundle
            // Keep the bundle already in memory when it belongs to the selected trip.
            val useCachedBundle =
                current != null && current.trip?.idCesty == selectedTripId
            // If the in-memory bundle belongs to another trip, the disk cache is used instead.
            // This may still be null.
            val fallbackBundle = if (useCachedBundle) current else {
                if (selectedTripId != null) cacheStore.loadBundle(selectedTripId) else null
            }
            val baseState = AppUiState.Authenticated(
                currentUser = user,
                trips = body.trips,
                selectedTripId = selectedTripId,
                bundle = fallbackBundle,
                weatherByKey = currentState?.weatherByKey ?: emptyMap(),
                weatherErrorsByKey = currentState?.weatherErrorsByKey ?: emptyMap(),
                savedCalcCurrency = savedCalcCurrency,
                notificationSettings =
                    currentState?.notificationSettings
                        ?: NotificationSettings(),
                calendarUrl =
                    currentState?.calendarUrl
                        ?: ApiClient.calendarExportFallbackUrl(user.travelingId),
            )
            _uiState.value = baseState.copy(
                isWorking = selectedTripId != null,
                isRefreshingTrip = selectedTripId != null && fallbackBundle == null,
                isOffline = false,
            )

            if (selectedTripId != null) {
                fetchTripBundle(selectedTripId, forceWeatherRefresh)
            }
        } catch (e: Exception) {
            // Fall back to whatever is already shown; offline mode when a bundle is available.
            val currentState = _uiState.value as? AppUiState.Authenticated
            val baseState = AppUiState.Authenticated(
                currentUser = user,
                trips = currentState?.trips ?: emptyList(),
                selectedTripId = currentState?.selectedTripId ?: preferredTripId,
                bundle = currentState?.bundle,
                weatherByKey = currentState?.weatherByKey ?: emptyMap(),
                weatherErrorsByKey = currentState?.weatherErrorsByKey ?: emptyMap(),
                savedCalcCurrency = currentState?.savedCalcCurrency,
                notificationSettings =
                    currentState?.notificationSettings
                        ?: NotificationSettings(),
                calendarUrl = currentState?.calendarUrl
                    ?: ApiClient.calendarExportFallbackUrl(user.travelingId),
            )
            _uiState.value = baseState.copy(
                isWorking = false,
                isRefreshingTrip = false,
                isOffline = currentState?.bundle != null,
                errorMessage =
                    if (currentState?.bundle != null) {
                        "Offline režim – zobrazuji uložená data."
                    } else {
                        "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}"
                    },
            )
        }
    }

}
