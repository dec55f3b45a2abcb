package com.pridador.vylety.data.local

/**
 * Stav offline-storage operací s dokumenty.
 */
data class DocumentSyncState(
    /** ID cesty, které se sync týká. */
    val tripId: Int? = null,
    /** True během synchronizace. */
    val isSyncing: Boolean = false,
    /** Kolik souborů se stáhlo. */
    val downloadedCount: Int = 0,
    /** Celkový počet souborů ke stažení. */
    val totalCount: Int = 0,
    /** Set document IDs, jež jsou ve storage uložené (lokální cache). */
    val cachedDocIds: Set<Int> = emptySet(),
)
