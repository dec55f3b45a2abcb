package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridador.vylety.data.local.DocumentDownloadPolicy
import com.pridador.vylety.data.local.DocumentOfflineManager
import com.pridador.vylety.data.local.DocumentSyncState
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.data.local.TripCacheStore
import com.pridador.vylety.data.model.AppVersionResponse
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Joins the raw Double strings with an underscore, so 50.08 and 14.42 give "50.08_14.42"
         * and 50.0 keeps its ".0" suffix.
         */
        fun weatherKey(lat: Double, lon: Double): String = "${lat}_$lon"
    }

    private val appContext = application.applicationContext
    private val sessionStore = SessionStore(application)
    private val cacheStore = TripCacheStore(application)
    private val documentOfflineManager = DocumentOfflineManager(appContext)
    @Volatile private var currentToken: String? = null
    private val api: VyletyApi = ApiClient.create { currentToken }
    private var documentPrefetchJob: Job? = null
    private var hasLoadedProfile = false
    private val inFlightWeatherKeys = mutableSetOf<String>()

    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    private val _fontScale = MutableStateFlow(1f)
    val fontScale: StateFlow<Float> = _fontScale.asStateFlow()

    private val _docDownloadPolicy = MutableStateFlow(DocumentDownloadPolicy.WIFI_AND_MOBILE)
    val docDownloadPolicy: StateFlow<DocumentDownloadPolicy> = _docDownloadPolicy.asStateFlow()

    private val _documentSyncState = MutableStateFlow(DocumentSyncState())
    val documentSyncState: StateFlow<DocumentSyncState> = _documentSyncState.asStateFlow()

    private val _availableUpdate = MutableStateFlow<AppVersionResponse?>(null)
    val availableUpdate: StateFlow<AppVersionResponse?> = _availableUpdate.asStateFlow()

    private val _appVersionInfo = MutableStateFlow<AppVersionResponse?>(null)
    val appVersionInfo: StateFlow<AppVersionResponse?> = _appVersionInfo.asStateFlow()

    private val _updateDownloadState = MutableStateFlow<AppUpdateDownloadState>(AppUpdateDownloadState.Idle)
    val updateDownloadState: StateFlow<AppUpdateDownloadState> = _updateDownloadState.asStateFlow()

    private var updateDownloadJob: Job? = null

    private val _deepLinkAttractionState = MutableStateFlow<DeepLinkAttractionState>(DeepLinkAttractionState.Idle)
    val deepLinkAttractionState: StateFlow<DeepLinkAttractionState> = _deepLinkAttractionState.asStateFlow()

    init {
        viewModelScope.launch {
            // Until these load, the flows hold their defaults of 1f and WIFI_AND_MOBILE.
            _fontScale.value = sessionStore.getFontScale()
            _docDownloadPolicy.value = sessionStore.getDocDownloadPolicy()
            documentOfflineManager.cleanupExpiredTrips()
            _appVersionInfo.value = loadCachedAppVersionInfo()
        }
        restoreSession()
        checkForAppUpdate()
    }

    fun setDocDownloadPolicy(policy: DocumentDownloadPolicy) {
        // Updated before persisting so observers see the new policy at once.
        _docDownloadPolicy.value = policy
        viewModelScope.launch {
            sessionStore.saveDocDownloadPolicy(policy)
            if (policy == DocumentDownloadPolicy.DISABLED) {
                // Cancelling the job does not clear isSyncing here, so it is reset explicitly to
                // keep the UI from showing a stalled sync.
                documentPrefetchJob?.cancel()
                _documentSyncState.value = _documentSyncState.value.copy(isSyncing = false)
            } else {
                // Re-enabling resumes prefetch only when signed in with a selected trip whose
                // bundle is loaded; otherwise nothing is fetched yet.
                val authenticated = _uiState.value as? AppUiState.Authenticated
                val selectedTripId = authenticated?.selectedTripId
                val bundle = authenticated?.bundle
                if (selectedTripId != null && bundle != null) {
                    triggerDocumentPrefetch(selectedTripId, bundle)
                }
            }
        }
    }

    fun clearDeepLinkAttraction() {
        _deepLinkAttractionState.value = DeepLinkAttractionState.Idle
    }

    fun resolveAttractionDeepLink(attractionId: Int) {
        // Non-positive ids are ignored and leave the deep-link state unchanged.
        if (attractionId <= 0) return
        val authenticated = _uiState.value as? AppUiState.Authenticated
        val selectedTripId = authenticated?.selectedTripId
        val isInSelectedTrip = authenticated?.bundle?.attractions?.any { it.attractionId == attractionId } == true
        // The attraction is already in the loaded trip, so it opens without a network call.
        if (selectedTripId != null && isInSelectedTrip) {
            _deepLinkAttractionState.value = DeepLinkAttractionState.OpenInTrip(
                tripId = selectedTripId,
                attractionId = attractionId
            )
            return
        }
        viewModelScope.launch {
            _deepLinkAttractionState.value = DeepLinkAttractionState.Loading
            try {
                val response = api.resolveAttraction(attractionId)
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    val tripId = body.tripId
                    // Without a signed-in session the attraction is shown standalone instead.
                    if (body.mode == "trip" && tripId != null && authenticated != null) {
                        // Compares against the state captured before the request, and switches
                        // trips only when the attraction belongs to a different one.
                        if (authenticated.selectedTripId != tripId) {
                            selectTrip(tripId)
                        }
                        _deepLinkAttractionState.value = DeepLinkAttractionState.OpenInTrip(
                            tripId = tripId,
                            attractionId = attractionId
                        )
                        return@launch
                    }
                    // A missing maps key is passed on as an empty string.
                    if (body.attraction != null) {
                        _deepLinkAttractionState.value = DeepLinkAttractionState.Standalone(
                            attraction = body.attraction,
                            googleMapsApiKey = body.googleMapsApiKey.orEmpty()
                        )
                        return@launch
                    }
                    _deepLinkAttractionState.value = DeepLinkAttractionState.Error(
                        body.error ?: "Atrakci se nepodařilo načíst."
                    )
                    return@launch
                }
                // Message precedence is the body's own error, then the error parsed from the error
                // body, then a generic message with the HTTP code.
                val errorMessage = body?.error ?: ApiClient.parseErrorMessage(
                    response.errorBody()?.string(),
                    "Atrakci se nepodařilo načíst (HTTP ${response.code()})."
                )
                _deepLinkAttractionState.value = DeepLinkAttractionState.Error(errorMessage)
            } catch (e: Exception) {
                _deepLinkAttractionState.value = DeepLinkAttractionState.Error(
                    "Chyba sítě při načítání atrakce: ${e.localizedMessage ?: "zkontrolujte připojení"}"
                )
            }
        }
    }

}
