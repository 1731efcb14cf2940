/*
 * Multipart upload steps: initiate returns an upload id. uploadPart sends one byte range of a file
 * and returns a string, which complete receives keyed by part number. matchesObject checks an
 * existing object by hash and size.
 */
package com.telvovex.app.data.network

import com.telvovex.app.data.backend.BackendUploadCredential
import java.io.File

internal interface OssMultipartTransport {
    suspend fun initiate(credential: BackendUploadCredential, sha256: String): String
    suspend fun uploadPart(
        credential: BackendUploadCredential, uploadId: String, number: Int, file: File,
        offset: Long, length: Long, onProgress: (Long) -> Unit
    ): String
    suspend fun complete(credential: BackendUploadCredential, uploadId: String, parts: Map<Int, String>): String
    suspend fun matchesObject(credential: BackendUploadCredential, sha256: String, size: Long): Boolean
}
