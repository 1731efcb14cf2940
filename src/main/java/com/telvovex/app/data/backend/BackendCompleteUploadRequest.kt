/*
 * Carries a file id together with its sha256 value and fileSize.
 */
package com.telvovex.app.data.backend

data class BackendCompleteUploadRequest(
    val fileId: Long,
    val sha256: String,
    val fileSize: Long
)
