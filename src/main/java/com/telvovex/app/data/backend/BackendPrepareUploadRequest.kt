/*
 * Describes a file by name, size and SHA-256 hash, where duration and audio format may be null.
 */
package com.telvovex.app.data.backend

data class BackendPrepareUploadRequest(
    val fileName: String,
    val fileSize: Long,
    val sha256: String,
    val duration: Int?,
    val audioFormat: String?,
)
