/*
 * Holds one file's multipart upload progress; validParts checks that the saved part numbers and
 * tags fit the file size.
 */
package com.telvovex.app.data.network

import kotlin.text.Regex

data class UploadCheckpoint(
    val owner: Long,
    val fileId: Long,
    val filePath: String,
    val sha256: String,
    val size: Long,
    val bucket: String,
    val endpoint: String,
    val objectKey: String,
    val uploadId: String,
    val partSize: Long,
    val parts: Map<Int, String> = emptyMap(),
    val completed: Boolean = false
) {
    fun validParts(): Boolean {
        // Keys must be exactly 1..n, with no gaps.
        if (uploadId.isBlank() || parts.keys != (1..parts.size).toSet()) return false
        // The part count is size over partSize rounded up: size 10 and partSize 4 give 3.
        if (completed && parts.size.toLong() != (size + partSize - 1) / partSize) return false
        return parts.all { (part, etag) ->
            part in 1..((size + partSize - 1) / partSize).toInt() && etag.matches(Regex("[a-fA-F0-9]{32}"))
        }
    }
}
