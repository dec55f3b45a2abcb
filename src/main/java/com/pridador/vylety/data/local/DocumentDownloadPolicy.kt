package com.pridador.vylety.data.local

/**
 * Politika automatického stahování dokumentů cesty.
 *
 * - [WIFI_AND_MOBILE] — stahuj vždycky (default).
 * - [WIFI_ONLY] — stahuj hromadně jen na Wi-Fi.
 * - [DISABLED] — auto-sync zcela vypnutý; user si stáhne ručně.
 */
enum class DocumentDownloadPolicy(
    val key: String,
    val label: String,
    val description: String,
) {
    /**
     * Keys must stay unique; fromKey returns the first match.
     */
    WIFI_AND_MOBILE(
        key = "wifi_and_mobile",
        label = "Mobilní data nebo Wi-Fi",
        description = "Dokumenty vybrané cesty se stáhnou automaticky na jakémkoliv připojení.",
    ),
    WIFI_ONLY(
        key = "wifi_only",
        label = "Pouze Wi-Fi",
        description = "Automatické stahování proběhne jen při připojení k Wi-Fi.",
    ),
    DISABLED(
        key = "disabled",
        label = "Nestahovat automaticky",
        description = "Dokumenty se stáhnou až ve chvíli, kdy je ručně otevřeš.",
    ),
    ;

    companion object {
        /**
         * A null or unknown key falls back to WIFI_AND_MOBILE. Renaming a key makes values saved
         * under the old key read back as this default.
         */
        fun fromKey(key: String?): DocumentDownloadPolicy =
            entries.firstOrNull { it.key == key } ?: WIFI_AND_MOBILE
    }
}
