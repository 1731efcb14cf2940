/*
 * Reports whether an upload is needed, along with the file id and ossPath, while the URL, hash,
 * size and credential may each be null.
 */
package com.telvovex.app.data.backend

data class BackendPrepareUploadResponse(
    val needUpload: Boolean,
    val fileId: Long,
    val ossPath: String,
    val audioUrl: String?,
    val sha256: String?,
    val fileSize: Long?,
    val credential: BackendUploadCredential?,
)
