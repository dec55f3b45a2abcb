package com.pridador.vylety.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pridador.vylety.data.model.BillingItemDetailData
import com.pridador.vylety.data.remote.ApiClient
import com.pridador.vylety.data.remote.VyletyApi
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api: VyletyApi = ApiClient.api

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
        viewModelScope.launch {
            try {
                // An empty idPolozky marks a new item. Decimal commas become dots, so "12,50" is
                // sent as "12.50". A blank skutecnaCastkaKc is sent as null. A private item sends
                // "1" and an empty participant list; otherwise the flag is null.
                val r = api.saveBillingItem(
                    idPolozky = idPolozky?.toString() ?: "",
                    idCesty = cestaId,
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
                // On 401 or 403 onResult is never called, so the caller gets no callback.
                if (r.code() == 401 || r.code() == 403) { handleUnauthorized(); return@launch }
                val body = r.body()
                if (!r.isSuccessful || body == null || !body.success) {
                    // The server's own error text wins. Otherwise the error body is parsed, with a
                    // fallback that names the HTTP code.
                    val msg = body?.error ?: ApiClient.parseErrorMessage(
                        r.errorBody()?.string(), "Nepodařilo se uložit výdaj (HTTP ${r.code()}).",
                    )
                    onResult(false, msg); return@launch
                }
                // The trip data refresh is started before the caller hears of success.
                fetchTripBundle(cestaId, false) // ihned obnovit data cesty
                onResult(true, null)
            } catch (e: Exception) {
                // Every exception thrown here is reported as a network error, not only connection
                // failures.
                onResult(false, "Chyba sítě: ${e.localizedMessage ?: "nepodařilo se připojit"}")
            }
        }
    }

    /** Smazání položky výdaje. */
    fun deleteBillingItem(idPolozky: Int, cestaId: Int, onResult: (Boolean, String?) -> Unit) {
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
        viewModelScope.launch {
            try {
                val r = api.getBillingItemDetails(idPolozky = idPolozky)
                if (r.code() == 401 || r.code() == 403) { handleUnauthorized(); return@launch }
                val body = r.body()
                // A success response without data is treated as a failure, so onResult never gets
                // null data together with a null message.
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
}
