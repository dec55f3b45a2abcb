package com.pridador.vylety.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Dokument pojistky; každé pole má výchozí hodnotu. */
@Serializable
data class InsuranceDoc(
    @SerialName("document_id") val documentId: Int = 0,
    val name: String = "",
    @SerialName("download_url") val downloadUrl: String = "",
)
