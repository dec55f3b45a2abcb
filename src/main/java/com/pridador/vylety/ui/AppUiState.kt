/*
 * Models the app's top-level screen state as one of three cases. Loading is the opening case.
 * Unauthenticated has its own loading flag and error. Authenticated carries the user with all trip
 * data, the selected trip, weather results and errors kept in two separate String-keyed maps, and
 * one flag per part that is loading. Because the interface is sealed, a `when` over it can cover
 * every case.
 */
package com.pridador.vylety.ui

import com.pridador.vylety.data.model.NotificationSettings
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.data.model.TripSummary
import com.pridador.vylety.data.model.UserInfo
import com.pridador.vylety.data.model.WeatherResponse

sealed interface AppUiState {
    data object Loading : AppUiState

    data class Unauthenticated(
        val isLoading: Boolean = false,
        val errorMessage: String? = null,
    ) : AppUiState

    data class Authenticated(
        val user: UserInfo,
        val trips: List<TripSummary> = emptyList(),
        val selectedTripId: Int? = null,
        val bundle: TripBundleResponse? = null,
        val calcCurrency: String? = null,
        val calendarUrl: String? = null,
        val notificationSettings: NotificationSettings = NotificationSettings(),
        val weatherByKey: Map<String, WeatherResponse> = emptyMap(),
        val weatherErrorsByKey: Map<String, String> = emptyMap(),
        val isRefreshing: Boolean = false,
        val isBundleLoading: Boolean = false,
        val isWeatherLoading: Boolean = false,
        val isLoadingProfile: Boolean = false,
        val isOfflineMode: Boolean = false,
        val errorMessage: String? = null,
    ) : AppUiState
}
