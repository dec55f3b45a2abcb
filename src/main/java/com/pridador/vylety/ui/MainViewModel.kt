/*
 * Holds the screen state for signed-out and signed-in use and runs the server calls behind it:
 * sign-in and session restore, trips and per-trip bundles, weather, checklists, billing, wallet
 * funds, notification settings, offline documents and app updates. Public methods launch
 * coroutines in viewModelScope. These call VyletyApi, persist results through SessionStore,
 * TripCacheStore and DocumentOfflineManager, and publish immutable snapshots to StateFlows. Cached
 * data is shown first and replaced when the network answers. The session token lives in
 * currentToken and reaches ApiClient through a lambda, so it is set before session requests and
 * cleared on logout or on a 401/403, both of which also wipe stores, notifications and widgets.
 * Loading a trip runs loadTripsAndBundle, then fetchTripBundle, then document prefetch, weather
 * and notification scheduling.
 */
package com.pridador.vylety.ui

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.pridador.vylety.data.local.DocumentDownloadPolicy
import com.pridador.vylety.data.local.DocumentOfflineManager
import com.pridador.vylety.data.local.DocumentSyncState
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.data.local.TripCacheStore
import com.pridador.vylety.data.model.AppVersionResponse
import com.pridador.vylety.data.model.BillingItemDetailData
import com.pridador.vylety.data.model.ChecklistTemplateSuggestion
import com.pridador.vylety.data.model.DocumentItem
import com.pridador.vylety.data.model.GoogleAuthRequest
import com.pridador.vylety.data.model.NotificationSettings
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.data.model.UserInfo
import com.pridador.vylety.data.model.WeatherLocation
import com.pridador.vylety.data.model.WeatherResponse
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import com.pridador.vylety.notifications.TripNotificationManager
import com.pridador.vylety.update.AppUpdateInstaller
import com.pridador.vylety.widget.WidgetDataLoader
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Extends AndroidViewModel so the stores and managers can be built from the Application context at
 * construction. The coroutines it launches run in viewModelScope and are cancelled when the
 * ViewModel is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Builds the key shared by weatherByKey, weatherErrorsByKey and inFlightWeatherKeys from
         * the Double text, e.g. 50.08 and 14.42 give "50.08_14.42". Because 50.0 prints as "50.0",
         * callers must pass the same Double values each time for a stored entry to match.
         */
        fun weatherKey(lat: Double, lon: Double): String = "${lat}_$lon"
    }

    /**
     * Taken from the Application so it stays valid as long as this ViewModel. It is passed to the
     * stores, the notification and widget helpers and the update installer.
     */
    internal val appContext = application.applicationContext
    private val sessionStore = SessionStore(application)
    private val cacheStore = TripCacheStore(application)
    internal val documentOfflineManager = DocumentOfflineManager(appContext)
    @Volatile private var currentToken: String? = null
    internal val api: VyletyApi = ApiClient.create { currentToken }
    /**
     * The running background document download pass. It is cancelled on trip change, on a new
     * prefetch, on the DISABLED policy, on logout and on a 401/403, so one pass runs at a time.
     */
    private var documentPrefetchJob: Job? = null
    /**
     * Set once a profile fetch or a notification save succeeds. While it is false, each successful
     * fetchTripBundle calls loadProfile instead of scheduling notifications, so scheduling waits
     * for the server's settings. It is reset on logout and when the session is rejected.
     */
    private var hasLoadedProfile = false
    /**
     * Weather keys with a request under way. add returns false for a key already present, which
     * keeps concurrent calls for one place to a single request; loadWeather removes the key
     * whatever the outcome.
     */
    private val inFlightWeatherKeys = mutableSetOf<String>()

    /**
     * Loading until restoreSession decides, then Unauthenticated or Authenticated. Each update
     * replaces the whole value through copy of a snapshot, so a write based on an older snapshot
     * drops fields changed since that snapshot was read.
     */
    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Loading)
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * UI text scale, loaded from SessionStore at start and kept between 1.0 and 1.35 by
     * setFontScale.
     */
    private val _fontScale = MutableStateFlow(1f)
    val fontScale: StateFlow<Float> = _fontScale.asStateFlow()

    /**
     * Internal, so other code in the module can read or set it directly. triggerDocumentPrefetch
     * reads its current value to decide whether automatic downloads may start.
     */
    internal val _docDownloadPolicy = MutableStateFlow(DocumentDownloadPolicy.WIFI_AND_MOBILE)
    val docDownloadPolicy: StateFlow<DocumentDownloadPolicy> = _docDownloadPolicy.asStateFlow()

    /**
     * Offline caching progress for one trip: counts, cached IDs and whether a pass is running.
     * refreshCachedDocsSnapshot rebuilds it from disk and triggerDocumentPrefetch updates it after
     * each saved file.
     */
    internal val _documentSyncState = MutableStateFlow(DocumentSyncState())
    val documentSyncState: StateFlow<DocumentSyncState> = _documentSyncState.asStateFlow()

    /**
     * The newer version offered to the user, or null when none is offered or the offer was
     * dismissed. It is set only when the server's versionCode is above this build's and an APK URL
     * is given.
     */
    private val _availableUpdate = MutableStateFlow<AppVersionResponse?>(null)
    val availableUpdate: StateFlow<AppVersionResponse?> = _availableUpdate.asStateFlow()

    /**
     * Latest version info from the server, even when no update applies. It is seeded from the JSON
     * cache file at start so it is also there offline.
     */
    private val _appVersionInfo = MutableStateFlow<AppVersionResponse?>(null)
    val appVersionInfo: StateFlow<AppVersionResponse?> = _appVersionInfo.asStateFlow()

    /**
     * Set here to Idle, Downloading, ReadyToInstall or Error. It returns to Idle when a different
     * version is announced, on cancel, and when the download coroutine is cancelled.
     */
    internal val _updateDownloadState = MutableStateFlow<AppUpdateDownloadState>(AppUpdateDownloadState.Idle)
    val updateDownloadState: StateFlow<AppUpdateDownloadState> = _updateDownloadState.asStateFlow()

    /**
     * Kept so a second start does not run a parallel download and so cancelAppUpdateDownload can
     * stop it.
     */
    private var updateDownloadJob: Job? = null

    /**
     * Result of resolving an attraction link: Idle, Loading, OpenInTrip, Standalone or Error.
     * clearDeepLinkAttraction returns it to Idle.
     */
    private val _deepLinkAttractionState = MutableStateFlow<DeepLinkAttractionState>(DeepLinkAttractionState.Idle)
    val deepLinkAttractionState: StateFlow<DeepLinkAttractionState> = _deepLinkAttractionState.asStateFlow()

    /**
     * Preferences and cached version info load in one coroutine, while restoreSession and
     * checkForAppUpdate start their own. The session state and update check therefore do not wait
     * for the font scale or the expired-trip cleanup.
     */
    init {
        viewModelScope.launch {
            _fontScale.value = sessionStore.getFontScale()
            _docDownloadPolicy.value = sessionStore.getDocDownloadPolicy()
            // Runs at each start, so files of expired trips are removed even if no trip is
            // selected in this session.
            documentOfflineManager.cleanupExpiredTrips()
            _appVersionInfo.value = loadCachedAppVersionInfo()
        }
        restoreSession()
        checkForAppUpdate()
    }

    /**
     * Applies the policy to the flow at once, then persists it. DISABLED stops the current pass
     * and clears the syncing flag. Any other policy re-runs the prefetch for the selected trip,
     * which checks canAutoDownloadNow for the new policy before downloading anything.
     */
    fun setDocDownloadPolicy(policy: DocumentDownloadPolicy) {
        _docDownloadPolicy.value = policy
        viewModelScope.launch {
            sessionStore.saveDocDownloadPolicy(policy)
            if (policy == DocumentDownloadPolicy.DISABLED) {
                documentPrefetchJob?.cancel()
                _documentSyncState.value = _documentSyncState.value.copy(isSyncing = false)
            } else {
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

    /**
     * Turns an attraction ID from a link into a DeepLinkAttractionState. If the attraction is
     * already in the selected trip's bundle, it opens there with no request. Otherwise the
     * server's answer decides between opening it in a trip, showing it standalone or showing an
     * error.
     */
    fun resolveAttractionDeepLink(attractionId: Int) {
        // Zero and negative IDs are ignored, leaving the state as it was.
        if (attractionId <= 0) return
        val authenticated = _uiState.value as? AppUiState.Authenticated
        val selectedTripId = authenticated?.selectedTripId
        // Compared with == true, so a missing state, bundle or attraction list counts as not found
        // instead of null.
        val isInSelectedTrip = authenticated?.bundle?.attractions?.any { it.attractionId == attractionId } == true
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
                        // Switches trips when the server names another one. selectTrip launches
                        // its own coroutine, so OpenInTrip is set right after without waiting for
                        // that trip's bundle.
                        if (authenticated.selectedTripId != tripId) {
                            selectTrip(tripId)
                        }
                        _deepLinkAttractionState.value = DeepLinkAttractionState.OpenInTrip(
                            tripId = tripId,
                            attractionId = attractionId
                        )
                        return@launch
                    }
                    // With no trip to open, a returned attraction is shown on its own, and a
                    // missing Maps key becomes an empty string.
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
                // An error text in the body wins. Otherwise parseErrorMessage reads the raw error
                // body, with the HTTP code in the fallback text, e.g. "(HTTP 404)".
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

    /**
     * Fetches the server's version info, caches it to disk and offers an update when it is newer
     * than this build and has an APK URL. It runs from init and refreshAll. A failed request, a
     * non-success body or an exception leaves the flows as they were and is not reported.
     */
    fun checkForAppUpdate() {
        viewModelScope.launch {
            try {
                val response = api.getAppVersion()
                val data = response.body() ?: return@launch
                if (!response.isSuccessful || !data.success) return@launch
                _appVersionInfo.value = data
                saveCachedAppVersionInfo(data)
                // 5 is the version code of this build.
                if (data.versionCode > 5 && data.apkUrl.isNotBlank()) {
                    // A different version code resets the download state, so a finished or failed
                    // download of an older APK is not shown for the new one. The same version
                    // keeps its Downloading or ReadyToInstall state across repeated checks.
                    if (_availableUpdate.value?.versionCode != data.versionCode) {
                        _updateDownloadState.value = AppUpdateDownloadState.Idle
                    }
                    _availableUpdate.value = data
                } else {
                    // With no newer version, earlier update APKs are cleaned up on the IO
                    // dispatcher, passing the same build number used in the comparison above.
                    withContext(Dispatchers.IO) {
                        AppUpdateInstaller.cleanUpStaleUpdates(appContext, 5)
                    }
                }
            } catch (exception: Exception) {
            }
        }
    }

    /**
     * Reads what saveCachedAppVersionInfo wrote. A missing file or text that does not decode gives
     * null, so a corrupt cache behaves like no cache.
     */
    private suspend fun loadCachedAppVersionInfo(): AppVersionResponse? = withContext(Dispatchers.IO) {
        val cacheFile = File(appContext.filesDir, "app_version_cache.json")
        if (!cacheFile.exists()) return@withContext null
        runCatching {
            ApiClient.json.decodeFromString<AppVersionResponse>(cacheFile.readText())
        }.getOrNull()
    }

    /**
     * Overwrites the cache file with the latest info. runCatching swallows encode and write
     * failures, so caching cannot break the update check.
     */
    private suspend fun saveCachedAppVersionInfo(info: AppVersionResponse) = withContext(Dispatchers.IO) {
        runCatching {
            File(appContext.filesDir, "app_version_cache.json")
                .writeText(ApiClient.json.encodeToString(info))
        }
    }

    /**
     * Downloads the offered APK and ends in ReadyToInstall with the saved file, or in Error with a
     * message. Does nothing when no update is offered or a download job is still active.
     */
    fun startAppUpdateDownload() {
        val update = _availableUpdate.value ?: return
        if (updateDownloadJob?.isActive == true) return

        updateDownloadJob = viewModelScope.launch {
            // A total of -1 marks the size as unknown. Progress starts at 0 before any request, so
            // the UI can switch to a progress view at once.
            _updateDownloadState.value = AppUpdateDownloadState.Downloading(
                progressPercent = 0,
                downloadedBytes = 0L,
                totalBytes = -1L,
            )

            try {
                // Request and file writing run on the IO dispatcher.
                val response = withContext(Dispatchers.IO) {
                    fetchAppUpdateResponse(update)
                }
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    val errorMessage = ApiClient.parseErrorMessage(
                        response.errorBody()?.string(),
                        "Aktualizaci se nepodařilo stáhnout (HTTP ${response.code()}).",
                    )
                    _updateDownloadState.value = AppUpdateDownloadState.Error(errorMessage)
                    return@launch
                }

                // The body's contentLength is -1 when the server sends no length. It is passed to
                // downloadUpdateFile as is, together with the path AppUpdateInstaller gives for
                // this version code.
                val totalBytes = body.contentLength()
                val destinationFile = AppUpdateInstaller.apkFileForVersion(appContext, update.versionCode)
                val savedFile = withContext(Dispatchers.IO) {
                    downloadUpdateFile(destinationFile, body, totalBytes)
                }

                _updateDownloadState.value = AppUpdateDownloadState.ReadyToInstall(savedFile)
            } catch (exception: CancellationException) {
                // Cancellation resets to Idle and is rethrown so the coroutine still ends as
                // cancelled. The generic handler below would otherwise report it as a download
                // error.
                _updateDownloadState.value = AppUpdateDownloadState.Idle
                throw exception
            } catch (exception: Exception) {
                _updateDownloadState.value = AppUpdateDownloadState.Error(
                    "Stahování selhalo: ${exception.localizedMessage ?: "zkontrolujte internetové připojení"}",
                )
            }
        }
    }

    /**
     * Clamps before storing, e.g. 1.5 becomes 1.35 and 0.8 becomes 1.0, so the saved preference is
     * always inside the supported range.
     */
    fun setFontScale(scale: Float) {
        val clamped = scale.coerceIn(1.0f, 1.35f)
        _fontScale.value = clamped
        viewModelScope.launch { sessionStore.saveFontScale(clamped) }
    }

    /**
     * Sets Idle at once instead of waiting for the cancelled coroutine's own reset, and drops the
     * job reference.
     */
    fun cancelAppUpdateDownload() {
        updateDownloadJob?.cancel()
        updateDownloadJob = null
        _updateDownloadState.value = AppUpdateDownloadState.Idle
    }

    /**
     * A forced update cannot be dismissed. Otherwise the download is cancelled and the offer is
     * cleared until a later check sets it again.
     */
    fun dismissAppUpdate() {
        val update = _availableUpdate.value
        if (update?.forceUpdate == true) return
        cancelAppUpdateDownload()
        _availableUpdate.value = null
    }

    /**
     * Decides the first screen. No saved session gives Unauthenticated. Otherwise the token is
     * restored, cached trips are shown at once if any exist, and loadTripsAndBundle then refreshes
     * from the server.
     */
    private fun restoreSession() {
        viewModelScope.launch {
            val saved = sessionStore.getSession()
            if (saved == null) {
                _uiState.value = AppUiState.Unauthenticated()
                return@launch
            }

            // Set before any request below, so they go out with the saved session.
            currentToken = saved.token
            registerFcmTokenAsync()
            // Show cached trips right away, then reload them from the server.
            val cachedTrips = cacheStore.loadTrips()
            // With no cached trips, the state stays Loading until loadTripsAndBundle answers.
            val cachedTripList = cachedTrips?.trips.orEmpty()
            if (cachedTripList.isNotEmpty()) {
                // The saved trip is used if it is still in the cached list, else the cache's
                // default, else the first trip. E.g. saved 7 with cached trips 3 and 5 and default
                // 5 selects 5.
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
                    calcCurrency = savedCalculatorCurrency,
                    calendarUrl = ApiClient.calendarExportFallbackUrl(saved.user.travelingId),
                    isRefreshing = true,
                    isBundleLoading = cachedBundle == null,
                    isWeatherLoading = true
                )
                // Documents and weather start here only when a cached bundle exists; otherwise
                // they wait for fetchTripBundle.
                if (cachedBundle != null) {
                    refreshCachedDocsSnapshot(selectedId, cachedBundle)
                    loadInitialWeatherForBundle(cachedBundle, force = false)
                }
            }
            // The saved preference is passed instead of selectedId, so the server's trip list
            // decides again which trip is valid.
            loadTripsAndBundle(saved.user, saved.selectedTripId)
        }
    }

    /**
     * Exchanges a Google ID token for a server session. Success stores the token and user,
     * registers for push and loads trips. A failed response or an exception ends in
     * Unauthenticated with a message.
     */
    fun onGoogleIdTokenReceived(idToken: String) {
        viewModelScope.launch {
            _uiState.value = AppUiState.Unauthenticated(isLoading = true)

            try {
                val response = api.authGoogle(GoogleAuthRequest(idToken = idToken))
                val body = response.body()
                // Success needs both a token and a user in the body; a body missing either counts
                // as a failed sign-in.
                if (!response.isSuccessful || body == null || !body.success || body.token == null || body.user == null) {
                    val message = body?.error
                        ?: ApiClient.parseErrorMessage(response.errorBody()?.string(), "Přihlášení se nezdařilo (HTTP ${response.code()}).")
                    _uiState.value = AppUiState.Unauthenticated(errorMessage = message)
                    return@launch
                }

                // Set before saving and loading, so the following requests carry the new session.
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

    /**
     * Shows the given message on the sign-in state, replacing any loading flag or earlier error.
     */
    fun setLoginError(message: String) {
        _uiState.value = AppUiState.Unauthenticated(errorMessage = message)
    }

    /**
     * Does nothing when signed out. It re-checks for an update and reloads trips with forceWeather
     * true, so the selected location's weather is fetched even when already shown.
     */
    fun refreshAll() {
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        checkForAppUpdate()
        viewModelScope.launch {
            _uiState.value = current.copy(isRefreshing = true, errorMessage = null)
            loadTripsAndBundle(current.user, current.selectedTripId, forceWeather = true)
        }
    }

    /**
     * Shows the trip's cached bundle and calculator currency at once, updates offline document
     * bookkeeping and widgets, then fetches the fresh bundle.
     */
    fun selectTrip(tripId: Int) {
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        // Reselecting the shown trip is skipped only when its bundle is loaded, so selecting a
        // trip still without a bundle retries it.
        if (current.selectedTripId == tripId && current.bundle != null) return
        // Cancelled before the switch, so the previous trip's download pass stops.
        documentPrefetchJob?.cancel()
        viewModelScope.launch {
            sessionStore.saveSelectedTripId(tripId)
            val cachedBundle = cacheStore.loadBundle(tripId)
            val cachedCalcCurrency = sessionStore.getCalcCurrency(tripId)
            // The manager is told about the trip with the end date from the cached bundle, or null
            // when nothing is cached, before the cleanup below.
            documentOfflineManager.onTripSelected(tripId, extractTripEndDate(cachedBundle))
            documentOfflineManager.cleanupExpiredTrips()

            // Show cached data right away while the bundle is fetched from the network.
            _uiState.value = current.copy(
                selectedTripId = tripId,
                bundle = cachedBundle,
                isRefreshing = true,
                isBundleLoading = cachedBundle == null,
                isOfflineMode = cachedBundle != null,
                errorMessage = null,
                calcCurrency = cachedCalcCurrency
            )
            WidgetDataLoader.refreshAllWidgets(appContext)
            if (cachedBundle != null) {
                refreshCachedDocsSnapshot(tripId, cachedBundle)
                loadInitialWeatherForBundle(cachedBundle, force = false)
            } else {
                // Without a cached bundle the document counts are unknown, so the sync state
                // restarts empty for the new trip.
                _documentSyncState.value = DocumentSyncState(tripId = tripId)
            }
            // fetchTripBundle drops its result if another trip is selected before it returns.
            fetchTripBundle(tripId, forceWeather = false)
        }
    }

    /**
     * Loads notification settings and the calendar URL. Only 401/403 ends the session; other
     * failures just clear isLoadingProfile. It also re-registers the push token on each call.
     */
    fun loadProfile() {
        val authState = _uiState.value as? AppUiState.Authenticated ?: return
        viewModelScope.launch {
            registerFcmTokenAsync()
            _uiState.value = authState.copy(isLoadingProfile = true)
            try {
                val response = api.getProfile()

                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }

                val body = response.body()
                // Re-read after the request, since the state may have changed or been signed out
                // while waiting.
                val current = _uiState.value as? AppUiState.Authenticated ?: return@launch

                if (!response.isSuccessful || body == null || !body.success) {
                    // Keep the session and only clear the loading flag.
                    _uiState.value = current.copy(isLoadingProfile = false)
                    return@launch
                }

                // A body without notification settings keeps the ones already shown.
                val notifications = body.notifications ?: current.notificationSettings
                hasLoadedProfile = true

                // A blank or missing server URL falls back to the export URL built from the user's
                // travelingId.
                val appCalendarUrl = body.calendarUrl?.takeIf { it.isNotBlank() }
                    ?: ApiClient.calendarExportFallbackUrl(current.user.travelingId)
                    
                _uiState.value = current.copy(
                    isLoadingProfile = false,
                    notificationSettings = notifications,
                    calendarUrl = appCalendarUrl
                )
                // Uses the bundle from the state read before this update. That bundle may be null
                // when the profile arrives first; fetchTripBundle then schedules later, since
                // hasLoadedProfile is now true.
                TripNotificationManager.syncScheduledNotifications(appContext, current.bundle, notifications)
            } catch (e: Exception) {
                // Do not force logout on profile fetch failure.
                val current = _uiState.value as? AppUiState.Authenticated ?: return@launch
                _uiState.value = current.copy(isLoadingProfile = false)
            }
        }
    }

    /**
     * Saves one notification type optimistically: the new value shows at once. On a failed
     * response or an exception the previous settings return and onResult gets the error. The
     * handled types are notify_trip, notify_event and notify_weather. Any other type leaves local
     * settings unchanged but is still sent.
     */
    fun updateNotificationSetting(
        type: String,
        enabled: Boolean,
        interval: Int,
        onResult: (Boolean, String?) -> Unit
    ) {
        val state = _uiState.value as? AppUiState.Authenticated ?: return
        val previous = state.notificationSettings
        // Apply the change locally first; it is rolled back if the server rejects it.
        val optimistic = when (type) {
            "notify_trip" -> previous.copy(notifyTrip = enabled, notifyTripInterval = interval)
            "notify_event" -> previous.copy(notifyEvent = enabled, notifyEventInterval = interval)
            "notify_weather" -> previous.copy(notifyWeather = enabled, notifyWeatherInterval = interval)
            else -> previous
        }
        _uiState.value = state.copy(notificationSettings = optimistic)
        viewModelScope.launch {
            try {
                val response = api.updateNotificationSetting(
                    type = type,
                    value = if (enabled) 1 else 0,
                    interval = interval
                )
                // On 401/403 the session is cleared and onResult is not called.
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    // Counts as a loaded profile, so later bundle fetches schedule notifications
                    // directly instead of fetching the profile again.
                    hasLoadedProfile = true
                    val current = _uiState.value as? AppUiState.Authenticated
                    // Schedules from the settings the server just accepted, against whichever
                    // bundle is current now.
                    TripNotificationManager.syncScheduledNotifications(appContext, current?.bundle, optimistic)
                    onResult(true, null)
                    return@launch
                }
                (_uiState.value as? AppUiState.Authenticated)?.let {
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

    /**
     * Asks the server to push a test of testType to this device's FCM token. Without a token it
     * fails before any request is made, and a 401/403 clears the session without calling onResult.
     */
    fun sendServerTestPush(testType: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val token = fetchFcmToken()
            if (token.isNullOrBlank()) {
                onResult(false, "Nepodařilo se získat FCM token z Firebase.")
                return@launch
            }
            try {
                val response = api.testFcmPush(
                    token = token,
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

    /**
     * Registers this device's FCM token with the server without waiting. It is called after
     * sign-in, session restore and each profile load, and failures are only logged.
     */
    private fun registerFcmTokenAsync() {
        viewModelScope.launch {
            // Registration only makes sense for a signed-in session.
            if (currentToken.isNullOrBlank()) return@launch
            // No token from Firebase ends the attempt silently.
            val fcmToken = fetchFcmToken() ?: return@launch
            runCatching {
                api.registerFcmToken(token = fcmToken, deviceName = currentDeviceName())
            }.onFailure {
                Log.w("VyletyFcm", "Registrace FCM tokenu selhala: ${it.message}")
            }
        }
    }

    // Resolves to null when the token cannot be obtained.
    private suspend fun fetchFcmToken(): String? = suspendCancellableCoroutine { continuation ->
        try {
            // Turns the Firebase token Task into a suspend call: the listener resumes with the
            // token, or with null on failure. The isActive checks resume only a continuation that
            // is still waiting, and a throw while requesting the token also gives null.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!continuation.isActive) return@addOnCompleteListener

                continuation.resume(if (task.isSuccessful) task.result else null)
            }
        } catch (t: Throwable) {
            if (continuation.isActive) {
                continuation.resume(null)
            }
        }
    }

    /**
     * Builds a device label without repeating the maker. Manufacturer Maker with model Maker X1
     * gives Maker X1, and with model X1 also gives Maker X1. When both are blank the result is
     * Android.
     */
    private fun currentDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        val full = if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model".trim()
        }
        return full.ifBlank { "Android" }
    }

    /**
     * Stored per trip, so each trip keeps its own calculator currency. Ignored when no trip is
     * selected.
     */
    fun saveCalcCurrency(currencyCode: String) {
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        val tripId = current.selectedTripId ?: return
        viewModelScope.launch {
            sessionStore.saveCalcCurrency(tripId, currencyCode)
            // Update UI state with the saved currency
            val updated = _uiState.value
            // The state is read again after the suspending save, so the currency is applied to the
            // state current at that moment.
            if (updated is AppUiState.Authenticated) {
                _uiState.value = updated.copy(calcCurrency = currencyCode)
            }
        }
    }

    /**
     * Starts a weather load for one place unless it is already shown or already loading. force
     * skips the shown check but not the in-flight check, so a forced refresh never duplicates a
     * running request.
     */
    fun fetchWeatherLocation(lat: Double, lon: Double, force: Boolean = false) {
        // 0,0 means no location, matching the check in loadInitialWeatherForBundle.
        if (lat == 0.0 && lon == 0.0) return
        val key = weatherKey(lat, lon)
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        if (!force && current.weatherByKey.containsKey(key)) return
        // The key is added before launching, so a second call made before the coroutine runs is
        // rejected.
        if (!inFlightWeatherKeys.add(key)) return

        viewModelScope.launch {
            loadWeather(force, key, lat, lon)
        }
    }

    /**
     * Merges one key's result into the state maps. Success stores the weather and clears that
     * key's error. Failure stores the error and keeps any weather already shown for the key.
     */
    private suspend fun loadWeather(force: Boolean, key: String, lat: Double, lon: Double) {
        (_uiState.value as? AppUiState.Authenticated)?.let { _uiState.value = it.copy(isWeatherLoading = true) }
        var weather: WeatherResponse? = null
        val error = try {
            val response = api.getWeather(ApiClient.weatherEndpointUrl(), lat, lon)
            // A body carrying its own error counts as a failure even with HTTP 200.
            weather = response.body()?.takeIf { response.isSuccessful && it.error == null }
            if (weather != null) null else response.body()?.error ?: ApiClient.parseErrorMessage(
                response.errorBody()?.string(),
                "Počasí se nepodařilo načíst (HTTP ${response.code()})."
            )
        } catch (e: Exception) {
            "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}"
        }
        // Removed before the signed-in check below, so a sign-out during the request cannot leave
        // the key blocked.
        inFlightWeatherKeys.remove(key)
        val current = _uiState.value as? AppUiState.Authenticated ?: return
        // isWeatherLoading stays true while other keys are loading, e.g. two places requested and
        // one finished keeps the flag on.
        _uiState.value = current.copy(
            weatherByKey = weather?.let { current.weatherByKey + (key to it) } ?: current.weatherByKey,
            weatherErrorsByKey = error?.let { current.weatherErrorsByKey + (key to it) } ?: (current.weatherErrorsByKey - key),
            isWeatherLoading = inFlightWeatherKeys.isNotEmpty()
        )
    }

    /**
     * Flips the task in state and cache before the request, then flips it back if the server
     * rejects it or the request fails, so the checkbox responds at once. A 401/403 clears the
     * session without calling onResult.
     */
    fun toggleChecklistTask(taskId: Int, isDone: Boolean, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            updateLocalChecklistTaskStatus(taskId, isDone)
            try {
                val response = api.updateChecklistTaskStatus(taskId = taskId, jeSplneno = if (isDone) 1 else 0)
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    onResult(true, null)
                } else {
                    // Reverts to !isDone, the value the task is taken to have had before the
                    // toggle.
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

    /**
     * Sends the trimmed task, then reloads the whole bundle; onResult runs only after that reload
     * finishes.
     */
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
                    // fetchTripBundle drops the result if cestaId is no longer the selected trip.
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

    /**
     * Delete personal checklist task on the server and drop it from the local state and cache.
     */
    fun deletePersonalChecklistTask(cestaId: Int, taskId: Int, onResult: (Boolean, String?) -> Unit) {
        // Unlike adding, a delete updates the state and cache directly instead of reloading the
        // bundle.
        viewModelScope.launch {
            try {
                val response = api.deletePersonalChecklistTask(taskId = taskId)
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    removeLocalPersonalChecklistTask(cestaId, taskId)
                    onResult(true, null)
                } else {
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
        // Queries under two characters after trimming return an empty list without a request, e.g.
        // " a " becomes "a". Errors also give an empty list, so the caller cannot tell a failure
        // from no match.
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
                onResult(emptyList())
            }
        }
    }

    /**
     * Sets isDone on each task with this ID in both the general and personal lists, then saves the
     * bundle to the cache so the change also shows offline and after a restart. Nothing happens
     * without a signed-in state, a bundle or a checklist.
     */
    private suspend fun updateLocalChecklistTaskStatus(taskId: Int, isDone: Boolean) {
        val authenticatedState = _uiState.value as? AppUiState.Authenticated ?: return
        val bundle = authenticatedState.bundle ?: return
        val checklist = bundle.checklist ?: return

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
        if (tripId != null) {
            cacheStore.saveBundle(tripId, updatedBundle)
        }
    }

    /**
     * Removes the task from the personal list only and writes the bundle under the given trip ID.
     */
    private suspend fun removeLocalPersonalChecklistTask(tripId: Int, taskId: Int) {
        val authenticatedState = _uiState.value as? AppUiState.Authenticated ?: return
        val bundle = authenticatedState.bundle ?: return
        val checklist = bundle.checklist ?: return
        val updatedPersonal = checklist.personal.filter { it.taskId != taskId }
        val updatedBundle = bundle.copy(checklist = checklist.copy(personal = updatedPersonal))
        _uiState.value = authenticatedState.copy(bundle = updatedBundle)
        cacheStore.saveBundle(tripId, updatedBundle)
    }

    /**
     * False when no trip is selected.
     */
    fun isDocumentCached(doc: DocumentItem): Boolean =
        currentSelectedTripId()?.let { documentOfflineManager.isDocumentCached(it, doc) } ?: false

    /**
     * Returns a document through onResult. A non-empty local copy is used unless forceDownload is
     * set; otherwise the file is downloaded and saved by the offline manager. Both paths record
     * manual access with the trip's end date.
     */
    fun fetchDocumentFile(
        doc: DocumentItem,
        forceDownload: Boolean = false,
        onResult: (File?, String?) -> Unit
    ) {
        val auth = _uiState.value as? AppUiState.Authenticated
        val currentBundle = auth?.bundle
        // Without a selected trip the ID falls back to 0, and the file is looked up and stored
        // under that ID.
        val tripId = auth?.selectedTripId ?: 0
        val tripEndDate = extractTripEndDate(currentBundle)
        viewModelScope.launch {
            val localFile = documentOfflineManager.documentFile(tripId, doc)
            // A zero-length file counts as missing, so an empty file left on disk is downloaded
            // again.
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
                // Ends the session on 401/403 without calling onResult.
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
                    inputStream = body.byteStream()
                )
                documentOfflineManager.markManualAccess(tripId, tripEndDate)
                // Counts are rebuilt from disk so the newly saved file is included.
                currentBundle?.let { refreshCachedDocsSnapshot(tripId, it) }
                onResult(file, null)
            } catch (e: Exception) {
                onResult(null, "Chyba při stahování dokumentu: ${e.localizedMessage ?: "zkontrolujte připojení"}")
            }
        }
    }

    /**
     * Gets the file through fetchDocumentFile, cached or downloaded, then hands it to the
     * three-argument overload in a new coroutine, since the callback itself cannot suspend.
     */
    fun saveDocumentToDownloads(doc: DocumentItem, onResult: (Boolean, String?) -> Unit) {
        fetchDocumentFile(doc) { file, error ->
            if (file == null) {
                onResult(false, error ?: "Nepodařilo se získat soubor.")
                return@fetchDocumentFile
            }

            viewModelScope.launch {
                saveDocumentToDownloads(doc, file, onResult)
            }
        }
    }

    /**
     * Shared by manual fetches and the background prefetch; each uses the document's own URL.
     */
    private suspend fun fetchDocumentResponse(doc: DocumentItem) = api.downloadFile(doc.downloadUrl)

    /**
     * Publishes how many of the trip's documents are already on disk. When the policy and network
     * allow and the trip has not expired, it downloads the rest in one pass on the IO dispatcher.
     * E.g. 5 documents, 2 on disk and 1 without a URL leave 2 to fetch, and progress moves from
     * 2/5 to 3/5 to 4/5.
     */
    private fun triggerDocumentPrefetch(tripId: Int, bundle: TripBundleResponse?) {
        // A new call cancels the old pass first, so only one runs at a time.
        documentPrefetchJob?.cancel()

        val allDocs = extractAllDocuments(bundle)
        val cachedIds = documentOfflineManager.getCachedDocIds(tripId, allDocs)
        // isSyncing starts false and turns true only after the first file of the pass is saved.
        _documentSyncState.value = DocumentSyncState(
            tripId = tripId,
            isSyncing = false,
            downloadedCount = cachedIds.size,
            totalCount = allDocs.size,
            cachedDocIds = cachedIds
        )
        if (allDocs.isEmpty()) return

        val policy = _docDownloadPolicy.value
        // Automatic downloads depend on the policy and the current connection; manual fetches
        // through fetchDocumentFile skip these checks.
        if (!documentOfflineManager.canAutoDownloadNow(policy)) return
        if (documentOfflineManager.isTripExpired(extractTripEndDate(bundle))) return

        val missingDocs = allDocs
            .filterNot { cachedIds.contains(it.documentId) }
            .filter { it.downloadUrl.isNotBlank() }

        if (missingDocs.isEmpty()) return

        documentPrefetchJob = viewModelScope.launch(Dispatchers.IO) {
            val updatedIds = cachedIds.toMutableSet()
            // Checked before each document, so once the job is cancelled the remaining documents
            // are skipped.
            missingDocs.forEach { doc ->
                if (!isActive) return@forEach

                // A file saved meanwhile, for example by a manual fetch, is counted without
                // downloading it again.
                val existingFile = documentOfflineManager.documentFile(tripId, doc)
                if (existingFile.exists() && existingFile.length() > 0L) {
                    updatedIds += doc.documentId
                    return@forEach
                }

                try {
                    val response = fetchDocumentResponse(doc)
                    if (response.code() == 401 || response.code() == 403) {
                        // A 401/403 stops the whole pass and clears the session from this IO
                        // coroutine.
                        return@launch handleUnauthorized()
                    }

                    // A missing body or a failed status skips only this document.
                    val body = response.body() ?: return@forEach
                    if (!response.isSuccessful) return@forEach
                    documentOfflineManager.saveStreamToFile(tripId, doc, body.byteStream())
                    updatedIds += doc.documentId

                    _documentSyncState.value = DocumentSyncState(
                        tripId = tripId,
                        isSyncing = true,
                        downloadedCount = updatedIds.size,
                        totalCount = allDocs.size,
                        cachedDocIds = updatedIds.toSet()
                    )
                } catch (_: Exception) {
                    // Ignorujeme jednotlivé dopadlé dokumenty, aby se nezastavil celý pass.
                }
            }
            // Ends the pass. The latest state is kept if it still belongs to this trip, otherwise
            // an empty state for this trip is used, and isSyncing is cleared either way.
            val latestState = _documentSyncState.value.takeIf { it.tripId == tripId } ?: DocumentSyncState(tripId = tripId)
            _documentSyncState.value = latestState.copy(isSyncing = false)
        }
    }

    /**
     * Recomputes the counts from disk without downloading. The syncing flag is kept only while a
     * pass for the same trip is marked running.
     */
    private fun refreshCachedDocsSnapshot(tripId: Int, bundle: TripBundleResponse) {
        val allDocs = extractAllDocuments(bundle)
        val cachedIds = documentOfflineManager.getCachedDocIds(tripId, allDocs)
        val current = _documentSyncState.value
        _documentSyncState.value = DocumentSyncState(
            tripId = tripId,
            isSyncing = current.tripId == tripId && current.isSyncing,
            downloadedCount = cachedIds.size,
            totalCount = allDocs.size,
            cachedDocIds = cachedIds
        )
    }

    /**
     * Merges the groups in the order personal, trip, accommodation, insurance and keeps the first
     * of any repeated documentId, so a document listed in two groups is counted and downloaded
     * once.
     */
    private fun extractAllDocuments(bundle: TripBundleResponse?): List<DocumentItem> {
        val documents = bundle?.documents ?: return emptyList()
        return (documents.personal + documents.trip + documents.accommodation + documents.insurance)
            .distinctBy { it.documentId }
    }

    /**
     * Returns trip.datumDo as given, or null without a bundle or trip; isTripExpired and
     * onTripSelected receive this value.
     */
    private fun extractTripEndDate(bundle: TripBundleResponse?): String? {
        return bundle?.trip?.datumDo
    }

    private fun currentSelectedTripId(): Int? {
        return (_uiState.value as? AppUiState.Authenticated)?.selectedTripId
    }

    /** Uložení nového nebo úprava existujícího výdaje. */
    fun saveBillingItem(
        idPolozky: Int?,
        cestaId: Int,
        idVyuctovani: Int,
        popis: String,
        castkaPuvodni: String,
        menaPuvodni: String,
        zpusobPlatby: String,
        skutecnaCastkaKc: String?,
        walletId: Int?,
        jePrivatni: Boolean,
        participants: List<Int>,
        onResult: (Boolean, String?) -> Unit,
    ) {
        // A null idPolozky is sent as an empty string. Decimal commas become dots, e.g. "12,50" is
        // sent as "12.50", and a blank skutecnaCastkaKc becomes null. A private item sends "1" and
        // no participants. On success the bundle is reloaded before onResult(true).
        viewModelScope.launch {
            try {
                val r = api.saveBillingItem(
                    idPolozky = idPolozky?.toString() ?: "",
                    cestaId = cestaId,
                    idVyuctovani = idVyuctovani,
                    popis = popis.trim(),
                    castkaPuvodni = castkaPuvodni.replace(',', '.').trim(),
                    menaPuvodni = menaPuvodni,
                    zpusobPlatby = zpusobPlatby,
                    skutecnaCastkaKc = skutecnaCastkaKc?.replace(',', '.')?.trim()?.ifEmpty { null },
                    walletId = walletId?.toString(),
                    jePrivatni = if (jePrivatni) "1" else null,
                    participants = if (jePrivatni) emptyList() else participants,
                )
                if (r.code() == 401 || r.code() == 403) { handleUnauthorized(); return@launch }
                val body = r.body()
                if (!r.isSuccessful || body == null || !body.success) {
                    val msg = body?.error ?: ApiClient.parseErrorMessage(
                        r.errorBody()?.string(), "Nepodařilo se uložit výdaj (HTTP ${r.code()}).",
                    )
                    onResult(false, msg); return@launch
                }
                fetchTripBundle(cestaId, false) // ihned obnovit data cesty
                onResult(true, null)
            } catch (e: Exception) {
                onResult(false, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    /** Smazání položky výdaje. */
    fun deleteBillingItem(idPolozky: Int, cestaId: Int, onResult: (Boolean, String?) -> Unit) {
        // On success the bundle is reloaded, so the billing data shown comes from the server.
        viewModelScope.launch {
            try {
                val r = api.deleteBillingItem(idPolozky = idPolozky)
                if (r.code() == 401 || r.code() == 403) { handleUnauthorized(); return@launch }
                val body = r.body()
                if (!r.isSuccessful || body == null || !body.success) {
                    val msg = body?.error ?: ApiClient.parseErrorMessage(
                        r.errorBody()?.string(), "Nepodařilo se smazat výdaj (HTTP ${r.code()}).",
                    )
                    onResult(false, msg); return@launch
                }
                fetchTripBundle(cestaId, false)
                onResult(true, null)
            } catch (e: Exception) {
                onResult(false, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    /** Načtení detailu výdaje. */
    fun loadBillingItemDetails(idPolozky: Int, onResult: (BillingItemDetailData?, String?) -> Unit) {
        // A success without data counts as a failure, so onResult gets either data or a message,
        // never both.
        viewModelScope.launch {
            try {
                val r = api.getBillingItemDetails(idPolozky = idPolozky)
                if (r.code() == 401 || r.code() == 403) { handleUnauthorized(); return@launch }
                val body = r.body()
                if (!r.isSuccessful || body == null || !body.success || body.data == null) {
                    val msg = body?.error ?: ApiClient.parseErrorMessage(
                        r.errorBody()?.string(), "Nepodařilo se načíst detail výdaje (HTTP ${r.code()}).",
                    )
                    onResult(null, msg); return@launch
                }
                onResult(body.data, null)
            } catch (e: Exception) {
                onResult(null, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    /**
     * Normalizes decimal commas in both amount and cost, e.g. "100,5" becomes "100.5", then
     * reloads the trip bundle before reporting success.
     */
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
                if (response.code() == 401 || response.code() == 403) {
                    handleUnauthorized()
                    return@launch
                }
                val body = response.body()
                if (!response.isSuccessful || body?.success != true) {
                    onResult(false, body?.error ?: ApiClient.parseErrorMessage(response.errorBody()?.string(), "Nepodařilo se vložit prostředky (HTTP ${response.code()})."))
                    return@launch
                }
                fetchTripBundle(cestaId, forceWeather = false)
                onResult(true, null)
            } catch (error: Exception) {
                onResult(false, "Chyba sítě: ${error.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    /**
     * Unregisters this device's push token and ends the server session while currentToken is still
     * set. It then clears the token, stores, offline files, notifications and widgets. Server
     * failures do not stop the local sign-out.
     */
    fun logout() {
        viewModelScope.launch {
            // Stops the document pass before the data it writes into is cleared.
            documentPrefetchJob?.cancel()
            val fcmToken = fetchFcmToken()
            if (!fcmToken.isNullOrBlank()) {
                runCatching { api.unregisterFcmToken(token = fcmToken) }
            }
            try {
                api.logout()
            } catch (_: Exception) {
                // Local logout must still complete.
            }
            // Cleared only after the server calls above, which need the session.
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
            _uiState.value = AppUiState.Unauthenticated()
        }
    }

    /**
     * Loads the trip list, picks and shows the selected trip, then fetches its bundle. On a failed
     * response or an exception, the trips, bundle and weather already shown are kept, and offline
     * mode is on whenever a bundle is available.
     */
    private suspend fun loadTripsAndBundle(
        user: UserInfo,
        preferredTripId: Int?,
        forceWeather: Boolean = false,
    ) {
        try {
            val response = api.getTrips()
            if (response.code() == 401 || response.code() == 403) {
                handleUnauthorized()
                return
            }
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.success) {
                val message = body?.error ?: ApiClient.parseErrorMessage(
                    rawErrorBody = response.errorBody()?.string(),
                    fallback = "Nepodařilo se načíst seznam cest (HTTP ${response.code()}).",
                )
                val currentState = _uiState.value as? AppUiState.Authenticated
                // Built anew instead of copied, because the current state may still be Loading or
                // Unauthenticated; each carried-over field then falls back to an empty or default
                // value.
                _uiState.value = AppUiState.Authenticated(
                    user = user,
                    trips = currentState?.trips ?: emptyList(),
                    selectedTripId = currentState?.selectedTripId ?: preferredTripId,
                    bundle = currentState?.bundle,
                    weatherByKey = currentState?.weatherByKey ?: emptyMap(),
                    weatherErrorsByKey = currentState?.weatherErrorsByKey ?: emptyMap(),
                    calcCurrency = currentState?.calcCurrency,
                    notificationSettings =
                        currentState?.notificationSettings
                            ?: NotificationSettings(),
                    calendarUrl =
                        currentState?.calendarUrl
                            ?: ApiClient.calendarExportFallbackUrl(user.travelingId),
                    isRefreshing = false,
                    isBundleLoading = false,
                    isOfflineMode = currentState?.bundle != null,
                    errorMessage = message,
                )
                return
            }

            // Cached so the next start can show the list before the network answers.
            cacheStore.saveTrips(body)
            // The preferred trip is used if the server still lists it, else the server's default,
            // else the first trip. The result is null only with an empty list and no default.
            val selectedTripId =
                preferredTripId?.takeIf { candidate -> body.trips.any { it.idCesty == candidate } }
                    ?: body.defaultTripId
                    ?: body.trips.firstOrNull()?.idCesty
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
            // Otherwise the disk cache for that trip is used; a null result sets isBundleLoading
            // below.
            val fallbackBundle = if (useCachedBundle) current else {
                if (selectedTripId != null) cacheStore.loadBundle(selectedTripId) else null
            }
            val baseState = AppUiState.Authenticated(
                user = user,
                trips = body.trips,
                selectedTripId = selectedTripId,
                bundle = fallbackBundle,
                weatherByKey = currentState?.weatherByKey ?: emptyMap(),
                weatherErrorsByKey = currentState?.weatherErrorsByKey ?: emptyMap(),
                calcCurrency = savedCalcCurrency,
                notificationSettings =
                    currentState?.notificationSettings
                        ?: NotificationSettings(),
                calendarUrl =
                    currentState?.calendarUrl
                        ?: ApiClient.calendarExportFallbackUrl(user.travelingId),
            )
            // isRefreshing stays on until fetchTripBundle answers. With no trip at all nothing
            // more loads, and both flags end false.
            _uiState.value = baseState.copy(
                isRefreshing = selectedTripId != null,
                isBundleLoading = selectedTripId != null && fallbackBundle == null,
                isOfflineMode = false,
            )

            if (selectedTripId != null) {
                fetchTripBundle(selectedTripId, forceWeather)
            }
        } catch (e: Exception) {
            // Fall back to whatever is already shown; offline mode when a bundle is available.
            val currentState = _uiState.value as? AppUiState.Authenticated
            val baseState = AppUiState.Authenticated(
                user = user,
                trips = currentState?.trips ?: emptyList(),
                selectedTripId = currentState?.selectedTripId ?: preferredTripId,
                bundle = currentState?.bundle,
                weatherByKey = currentState?.weatherByKey ?: emptyMap(),
                weatherErrorsByKey = currentState?.weatherErrorsByKey ?: emptyMap(),
                calcCurrency = currentState?.calcCurrency,
                notificationSettings =
                    currentState?.notificationSettings
                        ?: NotificationSettings(),
                calendarUrl = currentState?.calendarUrl
                    ?: ApiClient.calendarExportFallbackUrl(user.travelingId),
            )
            _uiState.value = baseState.copy(
                isRefreshing = false,
                isBundleLoading = false,
                isOfflineMode = currentState?.bundle != null,
                errorMessage =
                    if (currentState?.bundle != null) {
                        "Offline režim – zobrazuji uložená data."
                    } else {
                        "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}"
                    },
            )
        }
    }

    /**
     * Fetches one trip's bundle. A valid answer is cached and shown, then drives widgets, offline
     * documents, weather and notifications. An invalid one shows an error. An exception shows the
     * bundle already there in offline mode, or a network error when there is none.
     */
    private suspend fun fetchTripBundle(tripId: Int, forceWeather: Boolean = false) {
        try {
            val bundleResponse = api.getTripBundle(tripId)

            if (bundleResponse.code() == 401 || bundleResponse.code() == 403) {
                handleUnauthorized()
                return
            }

            val currentState = _uiState.value as? AppUiState.Authenticated ?: return
            // The user may have switched trips while the request ran; applying this bundle would
            // show the wrong trip.
            if (currentState.selectedTripId != tripId) return

            val bundlePayload = bundleResponse.body()
            // A bundle without trip data counts as a failure.
            if (bundleResponse.isSuccessful && bundlePayload != null && bundlePayload.success && bundlePayload.trip != null) {
                cacheStore.saveBundle(tripId, bundlePayload)
                // Aktualizovat widget po načtení dat
                WidgetDataLoader.refreshAllWidgets(appContext)
                // Saving the bundle and the steps below suspend, so the state is read again where
                // it is used: a profile loaded meanwhile keeps its settings, and they are scheduled.
                _uiState.value = (_uiState.value as? AppUiState.Authenticated ?: currentState).copy(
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
                loadInitialWeatherForBundle(bundlePayload, forceWeather)
                // Before the first profile load, loadProfile runs instead and schedules
                // notifications itself once the settings arrive.
                if (hasLoadedProfile) {
                    TripNotificationManager.syncScheduledNotifications(
                        context = appContext,
                        bundle = bundlePayload,
                        settings = (_uiState.value as? AppUiState.Authenticated ?: currentState).notificationSettings
                    )
                } else {
                    loadProfile()
                }
                return
            }

            val errorMessage = bundlePayload?.error ?: ApiClient.parseErrorMessage(
                bundleResponse.errorBody()?.string(),
                "Nepodařilo se načíst detail cesty (HTTP ${bundleResponse.code()})."
            )

            // Leaves the bundle and offline flag as they were; only the loading flags and the
            // error message change.
            _uiState.value = currentState.copy(isBundleLoading = false, isRefreshing = false, errorMessage = errorMessage)
        } catch (exception: Exception) {
            // Checked again here because the exception may come after the selection changed or the
            // session ended.
            val currentState = _uiState.value as? AppUiState.Authenticated ?: return
            if (currentState.selectedTripId != tripId) return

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

    /**
     * Chooses the location whose weather loads first: the trip's list if it has one, else the
     * trip's own coordinates unless both are 0, else none. The start index is clamped, e.g. 7 with
     * three locations gives the last one, and -1 gives the first.
     */
    private fun loadInitialWeatherForBundle(bundle: TripBundleResponse, force: Boolean) {
        val trip = bundle.trip ?: return
        val effectiveWeatherLocations = when {
            trip.weatherLocations.isNotEmpty() -> trip.weatherLocations
            trip.lat != 0.0 || trip.lon != 0.0 -> listOf(
                WeatherLocation(trip.destinacion, trip.lat, trip.lon)
            )
            else -> emptyList()
        }
        if (effectiveWeatherLocations.isEmpty()) return
        val preferred = effectiveWeatherLocations[
            trip.initialWeatherLocationIndex.coerceIn(0, effectiveWeatherLocations.lastIndex)
        ]
        fetchWeatherLocation(preferred.lat, preferred.lon, force)
    }

    /**
     * Clears the same local data as logout but makes no server calls, then shows an expiry message
     * on the sign-in state. It is internal so other code in the module can call it, and it also
     * runs from the IO prefetch coroutine.
     */
    internal suspend fun handleUnauthorized() {
        // Cancelling first stops the document pass from starting downloads into storage that is
        // about to be cleared.
        documentPrefetchJob?.cancel()
        currentToken = null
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
