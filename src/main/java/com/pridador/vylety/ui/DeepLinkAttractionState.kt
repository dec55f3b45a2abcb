/*
 * Sealed set of states for an attraction deep link: idle, loading, opening it inside a trip by its
 * two IDs, showing the attraction standalone together with a Maps API key, or an error message.
 */
package com.pridador.vylety.ui

import com.pridador.vylety.data.model.AttractionItem

sealed interface DeepLinkAttractionState {
    data object Idle : DeepLinkAttractionState

    data object Loading : DeepLinkAttractionState

    data class OpenInTrip(
        val tripId: Int,
        val attractionId: Int,
    ) : DeepLinkAttractionState

    data class Standalone(
        val attraction: AttractionItem,
        val googleMapsApiKey: String,
    ) : DeepLinkAttractionState

    data class Error(val message: String) : DeepLinkAttractionState
}
