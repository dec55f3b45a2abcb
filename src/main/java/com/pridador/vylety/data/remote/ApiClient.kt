/*
 * Builds the app's network client and the public web URLs that sit outside the API path. create
 * joins three parts: an auth interceptor that asks tokenProvider for a token on every request, a
 * logging interceptor that logs nothing, and a Retrofit instance that decodes bodies with the
 * shared json config. parseErrorMessage uses the same json config to read error bodies that
 * Retrofit leaves undecoded.
 */
package com.pridador.vylety.data.remote

import com.pridador.vylety.BuildConfig
import com.pridador.vylety.data.model.SimpleResponse
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    /**
     * Unknown keys are skipped, and coerceInputValues turns null or unknown enum values into field
     * defaults, so partial server payloads still decode.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private const val PUBLIC_WEB_BASE = BuildConfig.API_BASE_URL

    // The web root is the API base without its /api/v1 suffix.
    fun weatherEndpointUrl(): String {
        // Example: a base ending in "/api/v1/" is trimmed to ".../api/v1", then that suffix is
        // replaced by "/weather.php".
        val base = PUBLIC_WEB_BASE.trimEnd('/')
        return when {
            base.endsWith("/api/v1") -> base.removeSuffix("/api/v1") + "/weather.php"
            else -> base + "/weather.php"
        }
    }

    fun calendarExportFallbackUrl(travelingId: Int): String {
        val base = PUBLIC_WEB_BASE.trimEnd('/')
        val webBase = when {
            base.endsWith("/api/v1") -> base.removeSuffix("/api/v1")
            else -> base
        }
        // travelingId is inserted into the query string as is.
        return "$webBase/export_calendar.php?user_id=$travelingId"
    }

    fun create(tokenProvider: () -> String?): VyletyApi {
        val logger = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        val authInterceptor = Interceptor { chain ->
            val request = chain.request()
            // The provider is read on each request, so a token that changes after create is picked
            // up without building a new client; a null or blank token sends the request with no
            // Authorization header.
            val token = tokenProvider()
            chain.proceed(
                if (!token.isNullOrBlank()) {
                    request.newBuilder().header("Authorization", "Bearer $token").build()
                } else {
                    request
                }
            )
        }

        // The auth interceptor runs before the logger, so the logger would see the bearer header;
        // its level NONE keeps it silent.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(logger)
            .build()

        val apiJson = "application/json".toMediaType()

        return Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory(apiJson))
            .build()
            .create(VyletyApi::class.java)
    }

    /**
     * Returns the error field of a SimpleResponse body; a blank body, invalid JSON or a null error
     * each yield fallback.
     */
    fun parseErrorMessage(rawErrorBody: String?, fallback: String): String {
        if (rawErrorBody.isNullOrBlank()) return fallback
        return try {
            json.decodeFromString(SimpleResponse.serializer(), rawErrorBody).error
        } catch (e: Exception) {
            null
        } ?: fallback
    }
}
