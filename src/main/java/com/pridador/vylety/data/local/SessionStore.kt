/*
 * Persists the login session, the selected trip, a calculator currency per trip, the font scale
 * and the document download policy in a single Preferences DataStore named vylety_session. Each
 * getter maps the data flow and takes its first value, so every read is a one-shot snapshot rather
 * than a subscription. getSession builds a StoredSession only when the required fields exist, and
 * the save methods write their keys atomically through edit. clear wipes the store but writes back
 * the two app-wide settings.
 */
package com.pridador.vylety.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.pridador.vylety.data.model.UserInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** DataStore Preferences pro uloženou session. */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "vylety_session")

class SessionStore(private val context: Context) {

    // These strings are the stored key names. Renaming one leaves the values already saved under
    // the old name unreachable.
    private object Keys {
        val TOKEN = stringPreferencesKey("auth_token")
        val TRAVELING_ID = intPreferencesKey("traveling_id")
        val USER_NAME = stringPreferencesKey("user_name")
        val USER_EMAIL = stringPreferencesKey("user_email")
        val USER_AVATAR = stringPreferencesKey("user_avatar")
        val SELECTED_TRIP_ID = intPreferencesKey("selected_trip_id")
        val FONT_SCALE = floatPreferencesKey("app_font_scale")
        val DOC_DOWNLOAD_POLICY = stringPreferencesKey("doc_download_policy")
    }

    suspend fun getSession(): StoredSession? {
        val prefs = context.sessionDataStore.data.map { prefs ->
            val token = prefs[Keys.TOKEN] ?: return@map null
            val travelingId = prefs[Keys.TRAVELING_ID] ?: return@map null
            val name = prefs[Keys.USER_NAME] ?: return@map null
            StoredSession(
                token = token,
                user = UserInfo(
                    travelingId = travelingId,
                    name = name,
                    email = prefs[Keys.USER_EMAIL],
                    avatar = prefs[Keys.USER_AVATAR]
                ),
                selectedTripId = prefs[Keys.SELECTED_TRIP_ID]
            )
        }
        // first() returns the current snapshot once and does not keep observing later changes.
        return prefs.first()
    }

    suspend fun saveSession(token: String, user: UserInfo) {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.TOKEN] = token
            prefs[Keys.TRAVELING_ID] = user.travelingId
            prefs[Keys.USER_NAME] = user.name
            // A null email or avatar removes the stored value, so the saved entries match the
            // given user instead of keeping an earlier user's value.
            user.email?.let { prefs[Keys.USER_EMAIL] = it } ?: prefs.remove(Keys.USER_EMAIL)
            user.avatar?.let { prefs[Keys.USER_AVATAR] = it } ?: prefs.remove(Keys.USER_AVATAR)
        }
    }

    suspend fun saveSelectedTripId(tripId: Int) {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.SELECTED_TRIP_ID] = tripId
        }
    }

    // Each trip gets its own key, for example tripId 7 maps to calc_currency_trip_7, so currency
    // choices do not overwrite each other.
    private fun calcCurrencyKey(tripId: Int): Preferences.Key<String> =
        stringPreferencesKey("calc_currency_trip_$tripId")

    suspend fun getCalcCurrency(tripId: Int): String? {
        val prefs = context.sessionDataStore.data.map { prefs -> prefs[calcCurrencyKey(tripId)] }
        return prefs.first()
    }

    suspend fun saveCalcCurrency(tripId: Int, currencyCode: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[calcCurrencyKey(tripId)] = currencyCode
        }
    }

    /** Масштаб текста. */
    suspend fun getFontScale(): Float {
        // Defaults to 1f when no scale has been saved.
        val prefs = context.sessionDataStore.data.map { it[Keys.FONT_SCALE] ?: 1f }
        return prefs.first()
    }

    suspend fun saveFontScale(scale: Float) {
        context.sessionDataStore.edit { it[Keys.FONT_SCALE] = scale }
    }

    /** Политика скачивания скрепленных документов. */
    suspend fun getDocDownloadPolicy(): DocumentDownloadPolicy {
        val prefs = context.sessionDataStore.data.map {
            // fromKey falls back to WIFI_AND_MOBILE when the stored key is missing or unknown.
            DocumentDownloadPolicy.fromKey(it[Keys.DOC_DOWNLOAD_POLICY])
        }
        return prefs.first()
    }

    suspend fun saveDocDownloadPolicy(policy: DocumentDownloadPolicy) {
        context.sessionDataStore.edit { it[Keys.DOC_DOWNLOAD_POLICY] = policy.key }
    }

    /** Удаляет сессию, сохраняя масштаб текста и политику скачивания документов. */
    suspend fun clear() {
        context.sessionDataStore.edit { prefs ->
            val fontScale = prefs[Keys.FONT_SCALE]
            val docPolicy = prefs[Keys.DOC_DOWNLOAD_POLICY]
            // This also removes the selected trip and every per-trip calc_currency key. Only the
            // font scale and the download policy are restored.
            prefs.clear()
            fontScale?.let { prefs[Keys.FONT_SCALE] = it }
            docPolicy?.let { prefs[Keys.DOC_DOWNLOAD_POLICY] = it }
        }
    }
}
