/*
 * Serializable document record mapping snake_case JSON keys, with defaults for absent fields and
 * two computed values for display naming and preview category.
 */
package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentItem(
    @SerialName("document_id") val documentId: Int = 0,
    @SerialName("user_file_name") val userFileName: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("entity_name") val entityName: String? = null,
    @SerialName("file_type") val fileType: String? = null,
    @SerialName("file_size") val fileSize: Long = 0,
    @SerialName("download_url") val downloadUrl: String = ""
) {
    /**
     * A whitespace-only displayName counts as blank, so userFileName is shown instead.
     */
    val effectiveName: String get() = displayName.ifBlank { userFileName }

    /** Preview kind derived from the file type: "pdf", "image" or "other". */
    val previewKind: String
        get() {
            // A null type becomes empty and yields "other"; lowercasing lets "application/PDF"
            // match "pdf", which is checked before the image keywords.
            val ft = (fileType ?: "").lowercase()
            return when {
                "pdf" in ft -> "pdf"
                "image" in ft || "jpeg" in ft || "jpg" in ft || "png" in ft || "webp" in ft -> "image"
                else -> "other"
            }
        }
}
