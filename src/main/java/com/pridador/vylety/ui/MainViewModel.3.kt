package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.data.local.TripCacheStore
import com.pridador.vylety.data.model.AppVersionResponse
import com.pridador.vylety.data.model.GoogleAuthRequest
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val _fontScale = MutableStateFlow(1.0f)
    val fontScale: StateFlow<Float> = _fontScale
    fun setFontScale(scale: Float) {
        // For example 1.5 becomes 1.35 and 0.8 becomes 1.0.
        val clamped = scale.coerceIn(1.0f, 1.35f)
        _fontScale.value = clamped
        viewModelScope.launch { sessionStore.saveFontScale(clamped) }
    }

    /**
     * Volatile because the API client may read the token from a thread other than the one that
     * sets it.
     */
    @Volatile
    private var currentToken: String? = null

    private val sessionStore = SessionStore(application.applicationContext)
    private val cacheStore = TripCacheStore(application.applicationContext)
    /**
     * The lambda reads currentToken on every request, so a token set after login applies without
     * rebuilding the client.
     */
    private val api: VyletyApi = ApiClient.create(sessionStore) { currentToken }

    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)
    val uiState: StateFlow<AppUiState> = _uiState

    private val _availableUpdate = MutableStateFlow<AppVersionResponse?>(null)
    val availableUpdate: StateFlow<AppVersionResponse?> = _availableUpdate

    private val _updateDownloadState = MutableStateFlow<AppUpdateDownloadState>(AppUpdateDownloadState.Idle)
    val updateDownloadState: StateFlow<AppUpdateDownloadState> = _updateDownloadState

    private var updateDownloadJob: Job? = null

    /**
     * Must stay below the property declarations: initializers run in source order, so moving it up
     * would have restoreSession see sessionStore and cacheStore still unset.
     */
    init {
        restoreSession()
    }

    fun cancelAppUpdateDownload() {
        updateDownloadJob?.cancel()
        updateDownloadJob = null
        _updateDownloadState.value = AppUpdateDownloadState.Idle
    }

    fun dismissAppUpdate() {
        val update = _availableUpdate.value
        // A forced update cannot be dismissed.
        if (update?.forceUpdate == true) return
        cancelAppUpdateDownload()
        _availableUpdate.value = null
    }

    private fun restoreSession() {
        viewModelScope.launch {
            val saved = sessionStore.getSession()
            if (saved == null) {
                _uiState.value = AppUiState.Unauthenticated()
                return@launch
            }

            // Set before any request below so they are sent with the token.
            currentToken = saved.token
            registerFcmTokenAsync()
            // Show cached trips right away, then reload them from the server.
            val cachedTrips = cacheStore.loadTrips()
            val cachedTripList = cachedTrips?.trips.orEmpty()
            if (cachedTripList.isNotEmpty()) {
                // A saved trip id is only kept if it is still in the cached list; otherwise the
                // cache's default, then the first trip, is used.
                val selectedId = saved.selectedTripId?.takeIf { id ->
                    cachedTripList.any { it.idCesty == id }
                } ?: cachedTrips?.defaultTripId ?: cachedTripList.first().idCesty
                val cachedBundle = cacheStore.loadBundle(selectedId)
                val savedCalculatorCurrency = sessionStore.getCalcCurrency(selectedId)
                _uiState.value = AppUiState.Authenticated(
                    user = saved.user,
                    trips = cachedTripList,
                    selectedTripId = selectedId,
                    bundle = cachedBundle,
                    calculatorCurrency = savedCalculatorCurrency,
                    calendarFallbackUrl = ApiClient.calendarExportFallbackUrl(saved.user.travelingId),
                    isRefreshing = true,
                    isBundleLoading = cachedBundle == null,
                    isWeatherLoading = true
                )
                // Without a cached bundle there is nothing to show yet, so docs and weather wait
                // for the server load.
                if (cachedBundle != null) {
                    refreshCachedDocsSnapshot(selectedId, cachedBundle)
                    loadInitialWeatherForBundle(cachedBundle, force = false)
                }
            }
            // Runs even when the cache is empty, and gets the saved id rather than the cache-based
            // one.
            loadTripsAndBundle(saved.user, saved.selectedTripId)
        }
    }

    fun onGoogleIdTokenReceived(idToken: String) {
        viewModelScope.launch {
            _uiState.value = AppUiState.Unauthenticated(isLoading = true)

            try {
                val response = api.authGoogle(GoogleAuthRequest(idToken = idToken))
                val body = response.body()
                // Any of these failures counts as a failed login; the message prefers the body's
                // error, then the parsed error body, then a text with the HTTP code.
                if (!response.isSuccessful || body == null || !body.success || body.token == null || body.user == null) {
                    val message = body?.error
                        ?: ApiClient.parseErrorMessage(response.errorBody()?.string(), "Přihlášení se nezdařilo (HTTP ${response.code()}).")
                    _uiState.value = AppUiState.Unauthenticated(errorMessage = message)
                    return@launch
                }

                currentToken = body.token
                sessionStore.saveSession(body.token, body.user)
                registerFcmTokenAsync()
                loadTripsAndBundle(body.user, null)

            } catch (e: Exception) {
                _uiState.value = AppUiState.Unauthenticated(
                    errorMessage = "Chyba spojení se serverem: ${e.localizedMessage ?: "zkontrolujte internet"}"
                )
            }
        }
    }

    fun setLoginError(message: String) {
        _uiState.value = AppUiState.Unauthenticated(errorMessage = message)
    }

    fun refreshAll() {
        // No-op unless a user is signed in.
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        checkForAppUpdate()
        viewModelScope.launch {
            _uiState.value = current.copy(isRefreshing = true, errorMessage = null)
            loadTripsAndBundle(current.user, current.selectedTripId, forceWeather = true)
        }
    }
}
