/*
 * Stores the trip list and each trip's bundle as JSON files in the app's files directory, so they
 * can be read back later without the network. All file work runs on Dispatchers.IO. Save methods
 * return a Result that holds any exception. Load methods return null when the file is missing or
 * cannot be read or decoded. clearAll removes every cached file by its name pattern.
 */
package com.pridador.vylety.data.local

import android.content.Context
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.data.model.TripsResponse
import com.pridador.vylety.data.remote.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Lokální disková cache pro offline režim.
 *
 * Data se ukládají jako JSON soubory do [Context.getFilesDir]:
 *   • cache_trips.json        – seznam výletů
 *   • cache_bundle_<id>.json  – bundle detailu výletu
 */
class TripCacheStore(private val context: Context) {

    /**
     * Shares the Json instance from ApiClient, so cached files are encoded and parsed with the
     * same configuration.
     */
    private val json: Json = ApiClient.json

    // ─── Seznam výletů ───────────────────────────────────────────────────────

    private fun tripsFile() = File(context.filesDir, "cache_trips.json")

    suspend fun saveTrips(response: TripsResponse): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // writeText replaces the whole file, so each save overwrites the previous list.
            tripsFile().writeText(json.encodeToString(TripsResponse.serializer(), response))
        }
    }

    suspend fun loadTrips(): TripsResponse? = withContext(Dispatchers.IO) {
        runCatching {
            val file = tripsFile()
            // A missing file and a corrupt file both end as null, so callers cannot tell them
            // apart.
            if (!file.exists()) null
            else json.decodeFromString(TripsResponse.serializer(), file.readText())
        }.getOrNull()
    }

    // ─── Bundle výletu ───────────────────────────────────────────────────────

    private fun bundleFile(tripId: Int) = File(context.filesDir, "cache_bundle_$tripId.json")

    suspend fun saveBundle(tripId: Int, bundle: TripBundleResponse): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Each trip has its own file, e.g. tripId 42 is stored in cache_bundle_42.json,
                // and saving it again replaces that file.
                bundleFile(tripId).writeText(
                    json.encodeToString(TripBundleResponse.serializer(), bundle)
                )
            }
        }

    suspend fun loadBundle(tripId: Int): TripBundleResponse? = withContext(Dispatchers.IO) {
        runCatching {
            val file = bundleFile(tripId)
            if (!file.exists()) null
            else json.decodeFromString(TripBundleResponse.serializer(), file.readText())
        }.getOrNull()
    }

    // ─── Úklid ───────────────────────────────────────────────────────────────

    suspend fun clearAll(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // If listFiles returns null, nothing is deleted. The result of each delete is ignored,
            // so the Result is still a success in both cases.
            context.filesDir.listFiles()
                ?.filter { it.name.startsWith("cache_") && it.name.endsWith(".json") }
                ?.forEach { it.delete() }
            // The explicit Unit makes the block's type Unit rather than the Unit? produced by the
            // safe-call chain.
            Unit
        }
    }
}
