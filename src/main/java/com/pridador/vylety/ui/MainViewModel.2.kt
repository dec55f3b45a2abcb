package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridador.vylety.data.model.AppVersionResponse
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import com.pridador.vylety.update.AppUpdateInstaller
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * ViewModel that runs the backend lookups on IO and holds the app update state.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val api: VyletyApi = ApiClient.client(appContext)

    private val _availableUpdate = MutableStateFlow<AppVersionResponse?>(null)
    private val _appVersionInfo = MutableStateFlow<AppVersionResponse?>(null)
    private val _updateDownloadState =
        MutableStateFlow<AppUpdateDownloadState>(AppUpdateDownloadState.Idle)
    private var updateDownloadJob: Job? = null

    companion object {
        fun weatherKey(lat: Double, lon: Double): String = "${lat}_${lon}"
    }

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
                    if (_availableUpdate.value?.versionCode != data.versionCode) {
                        _updateDownloadState.value = AppUpdateDownloadState.Idle
                    }
                    _availableUpdate.value = data
                } else {
                    withContext(Dispatchers.IO) {
                        AppUpdateInstaller.cleanUpStaleUpdates(appContext, 5)
                    }
                }
            } catch (exception: Exception) {
            }
        }
    }


    private suspend fun loadCachedAppVersionInfo(): AppVersionResponse? = withContext(Dispatchers.IO) {
        val cacheFile = File(appContext.filesDir, "app_version_cache.json")
        if (!cacheFile.exists()) return@withContext null
        runCatching {
            ApiClient.json.decodeFromString<AppVersionResponse>(cacheFile.readText())
        }.getOrNull()
    }

    private suspend fun saveCachedAppVersionInfo(info: AppVersionResponse) = withContext(Dispatchers.IO) {
        runCatching {
            File(appContext.filesDir, "app_version_cache.json")
                .writeText(ApiClient.json.encodeToString(info))
        }
    }

    fun startAppUpdateDownload() {
        val update = _availableUpdate.value ?: return
        if (updateDownloadJob?.isActive == true) return

        updateDownloadJob = viewModelScope.launch {
            _updateDownloadState.value = AppUpdateDownloadState.Downloading(
                progressPercent = 0,
                downloadedBytes = 0L,
                totalBytes = -1L,
            )

            try {
                // Request and file writing run on the IO dispatcher.
                val response = withContext(Dispatchers.IO) {
                    fetchUpdateApk(update)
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

                val totalBytes = body.contentLength()
                val destinationFile = AppUpdateInstaller.apkFileForVersion(appContext, update.versionCode)
                val savedFile = withContext(Dispatchers.IO) {
                    saveApkFile(destinationFile, body, totalBytes)
                }

                _updateDownloadState.value = AppUpdateDownloadState.ReadyToInstall(savedFile)
            } catch (exception: CancellationException) {
                _updateDownloadState.value = AppUpdateDownloadState.Idle
                throw exception
            } catch (exception: Exception) {
                _updateDownloadState.value = AppUpdateDownloadState.Error(
                    "Stahování selhalo: ${exception.localizedMessage ?: "zkontrolujte internetové připojení"}",
                )
            }
        }
    }
}
