/*
 * Keeps downloaded trip documents in app-private storage, one trip_<id> directory per trip, and
 * records in a JSON index which trip is active and when each trip was deselected or manually
 * opened. onTripSelected and markManualAccess update that index, and cleanupExpiredTrips uses
 * those timestamps to delete trip folders once a seven-day retention window has passed. Every
 * index read-modify-write runs on the IO dispatcher inside the same mutex, and
 * readIndexLocked/writeIndexLocked are only called from there. saveStreamToFile writes document
 * bytes through a temporary file, and canAutoDownloadNow checks the current network against a
 * download policy.
 */
package com.pridador.vylety.data.local

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pridador.vylety.data.model.DocumentItem
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class DocumentOfflineManager(
    private val context: Context
) {
    /**
     * Holds the index.json file and every trip_<id> directory, so clearAll removes all of them
     * with one recursive delete.
     */
    private val rootDir = File(context.filesDir, "trip_docs")
    private val indexFile = File(rootDir, "index.json")
    /**
     * Never written here; cleanupExpiredTrips and clearAll only delete it when present.
     */
    private val legacyCacheDir = File(context.cacheDir, "trip_docs")
    private val mutex = Mutex()
    /**
     * ignoreUnknownKeys lets an index with extra fields still decode, and encodeDefaults writes
     * fields even when they hold default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun tripDir(tripId: Int): File = File(rootDir, "trip_$tripId")

    /**
     * The path depends on the derived extension, for example trip 7 and document 42 with fileType
     * "application/pdf" give trip_7/doc_42.pdf. A changed fileType therefore points at a different
     * file.
     */
    fun documentFile(tripId: Int, doc: DocumentItem): File {
        val ext = extensionForDocument(doc)
        return File(tripDir(tripId), "doc_${doc.documentId}.$ext")
    }

    fun isDocumentCached(tripId: Int, doc: DocumentItem): Boolean {
        val file = documentFile(tripId, doc)
        // A zero-length file counts as not cached.
        return file.exists() && file.length() > 0L
    }

    fun getCachedDocIds(tripId: Int, docs: List<DocumentItem>): Set<Int> {
        return docs.asSequence()
            .filter { isDocumentCached(tripId, it) }
            .map { it.documentId }
            .toSet()
    }

    /**
     * Branch order matters: "image/png" hits the png check before the generic image branch, while
     * "image/gif" falls through to "jpg". Otherwise the user's file name extension is used, so
     * "scan.HEIC" gives "heic", while a name with no dot or a suffix longer than five characters
     * gives "bin".
     */
    fun extensionForDocument(doc: DocumentItem): String {
        val fileType = doc.fileType.orEmpty().lowercase(Locale.ROOT)
        return when {
            fileType.contains("pdf") -> "pdf"
            fileType.contains("png") -> "png"
            fileType.contains("webp") -> "webp"
            fileType.contains("jpeg") || fileType.contains("jpg") || fileType.contains("image") -> "jpg"
            else -> doc.userFileName.substringAfterLast('.', "").lowercase(Locale.ROOT).takeIf { it.length in 1..5 } ?: "bin"
        }
    }

    /**
     * Returns false for DISABLED, for a missing service, network or capabilities, for a network
     * without internet capability, and when any exception is thrown.
     */
    fun canAutoDownloadNow(policy: DocumentDownloadPolicy): Boolean {
        if (policy == DocumentDownloadPolicy.DISABLED) return false
        return runCatching {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false

            when (policy) {
                DocumentDownloadPolicy.WIFI_ONLY -> {
                    // Ethernet is accepted as well as Wi-Fi under WIFI_ONLY.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                }
                DocumentDownloadPolicy.WIFI_AND_MOBILE -> true
                DocumentDownloadPolicy.DISABLED -> false
            }
        }.getOrDefault(false)
    }

    /**
     * A null, blank or unparsable end date returns false. Otherwise the trip counts as expired
     * exactly seven days after 23:59:59.999 local time on its end date.
     */
    fun isTripExpired(tripEndDateIso: String?, nowMs: Long = System.currentTimeMillis()): Boolean {
        val endOfDayMs = parseEndOfDayMs(tripEndDateIso) ?: return false
        return nowMs >= endOfDayMs + SEVEN_DAYS_MS
    }

    suspend fun onTripSelected(tripId: Int, tripEndDateIso: String? = null) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val nowMs = System.currentTimeMillis()
            val index = readIndexLocked()
            val trips = index.trips.toMutableMap()

            // The previously active trip starts its retention countdown when deselected
            val active = index.activeTripId
            if (active != null && active != tripId) {
                val previous = trips[active]
                if (previous != null) {
                    // An already recorded deselection time is kept, so the retention countdown is
                    // not restarted.
                    if (previous.deselectedAtMs == null) {
                        trips[active] = previous.copy(deselectedAtMs = nowMs)
                    }
                } else if (tripDir(active).exists()) {
                    trips[active] = TripDocsRecord(
                        tripId = active,
                        deselectedAtMs = nowMs
                    )
                }
            }

            val selected = trips[tripId]
            // The newly selected trip loses any deselection time, and its end date and manual
            // access time are carried over unless a new end date is passed.
            trips[tripId] = TripDocsRecord(
                tripId = tripId,
                tripEndDateIso = tripEndDateIso ?: selected?.tripEndDateIso,
                deselectedAtMs = null,
                manualAccessAtMs = selected?.manualAccessAtMs
            )

            writeIndexLocked(
                TripDocsIndex(
                    activeTripId = tripId,
                    trips = trips
                )
            )
        }
    }

    /**
     * Refreshes manualAccessAtMs to now and keeps the other fields; activeTripId is left unchanged
     * by the copy.
     */
    suspend fun markManualAccess(tripId: Int, tripEndDateIso: String? = null) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val nowMs = System.currentTimeMillis()
            val index = readIndexLocked()
            val trips = index.trips.toMutableMap()
            val existing = trips[tripId]
            trips[tripId] = TripDocsRecord(
                tripId = tripId,
                tripEndDateIso = tripEndDateIso ?: existing?.tripEndDateIso,
                deselectedAtMs = existing?.deselectedAtMs,
                manualAccessAtMs = nowMs
            )
            writeIndexLocked(index.copy(trips = trips))
        }
    }

    suspend fun saveStreamToFile(tripId: Int, doc: DocumentItem, inputStream: InputStream): File = withContext(Dispatchers.IO) {
        val target = documentFile(tripId, doc)
        target.parentFile?.mkdirs()

        // Write to a temporary file first, then move it into place
        val temp = File(target.parentFile, "${target.name}.tmp")
        // A leftover temp file from an interrupted earlier write is removed first.
        if (temp.exists()) temp.delete()

        inputStream.use { input ->
            temp.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        // The old file is deleted before the rename because File.renameTo may fail when the
        // destination exists; the copy fallback handles a rename that still fails.
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        target
    }

    /**
     * Applies two rules: a trip deselected seven or more days ago is deleted, and so is a trip
     * whose end-of-day-plus-seven-days has passed unless it was manually opened within the last
     * seven days. For example, a trip that ended ten days ago and was opened three days ago is
     * kept for four more days.
     */
    suspend fun cleanupExpiredTrips() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (legacyCacheDir.exists()) {
                legacyCacheDir.deleteRecursively()
            }

            val nowMs = System.currentTimeMillis()
            val index = readIndexLocked()
            val trips = index.trips.toMutableMap()
            var indexChanged = false

            val iterator = trips.entries.iterator()
            while (iterator.hasNext()) {
                val (tripId, record) = iterator.next()
                val deselectedExpired = record.deselectedAtMs != null &&
                    (nowMs - record.deselectedAtMs) >= SEVEN_DAYS_MS
                val manualExpired = record.manualAccessAtMs != null &&
                    (nowMs - record.manualAccessAtMs) >= SEVEN_DAYS_MS
                val endedTripExpired = isTripExpired(record.tripEndDateIso, nowMs) &&
                    (record.manualAccessAtMs == null || manualExpired)
                val expired = deselectedExpired || endedTripExpired
                if (!expired) continue

                val dir = tripDir(tripId)
                if (dir.exists()) {
                    dir.deleteRecursively()
                }
                // Removes the record from the mutable copy, which is written back below.
                iterator.remove()
                indexChanged = true
            }

            // Remove stale trip directories that are not tracked in the index
            rootDir.listFiles()?.forEach { dir ->
                if (!dir.isDirectory) return@forEach
                // Skips index.json and anything whose name does not parse as trip_<int>.
                if (!dir.name.startsWith("trip_")) return@forEach
                val tripId = dir.name.removePrefix("trip_").toIntOrNull() ?: return@forEach
                if (trips.containsKey(tripId)) return@forEach
                if (index.activeTripId == tripId) return@forEach
                if ((nowMs - dir.lastModified()) >= SEVEN_DAYS_MS) {
                    dir.deleteRecursively()
                }
            }

            // Deleting orphan directories leaves the index unchanged, so it is only rewritten when
            // records were removed.
            if (indexChanged) {
                writeIndexLocked(index.copy(trips = trips))
            }
        }
    }

    suspend fun clearAll() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (rootDir.exists()) {
                rootDir.deleteRecursively()
            }
            if (legacyCacheDir.exists()) {
                legacyCacheDir.deleteRecursively()
            }
        }
    }

    private fun readIndexLocked(): TripDocsIndex {
        // A missing or undecodable index yields an empty one, which drops all tracked timestamps
        // and leaves their folders to the orphan-directory rule.
        if (!indexFile.exists()) return TripDocsIndex()
        return runCatching {
            json.decodeFromString(TripDocsIndex.serializer(), indexFile.readText())
        }.getOrDefault(TripDocsIndex())
    }

    private fun writeIndexLocked(index: TripDocsIndex) {
        rootDir.mkdirs()
        val tmp = File(rootDir, "index.json.tmp")
        tmp.writeText(json.encodeToString(TripDocsIndex.serializer(), index))
        if (indexFile.exists()) indexFile.delete()
        if (!tmp.renameTo(indexFile)) {
            tmp.copyTo(indexFile, overwrite = true)
            tmp.delete()
        }
    }

    private fun parseEndOfDayMs(isoDate: String?): Long? {
        if (isoDate.isNullOrBlank()) return null
        // take(10) keeps only the yyyy-MM-dd prefix, so "2000-01-01T10:00:00Z"-style timestamps
        // parse by date alone. Non-lenient parsing rejects impossible dates such as month 13.
        val clean = isoDate.trim().take(10)
        return runCatching {
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                isLenient = false
            }
            val date = formatter.parse(clean) ?: return null
            // Calendar.getInstance uses the device's default time zone, so the end of day is local
            // time.
            Calendar.getInstance().apply {
                time = date
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }.timeInMillis
        }.getOrNull()
    }

    companion object {
        /**
         * Seven days in milliseconds, 604,800,000.
         */
        private const val SEVEN_DAYS_MS = 7L * 24L * 60L * 60L * 1000L
    }
}
