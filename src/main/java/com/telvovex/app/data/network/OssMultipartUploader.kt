/*
 * Uploads a local file to OSS in fixed-size parts and saves a checkpoint after each accepted part,
 * so an interrupted upload can resume. upload holds a per-key mutex and verifies the file's
 * SHA-256. It then either reuses a matching saved checkpoint or starts a new multipart upload,
 * sends the parts that are missing, and completes the upload. Every transport call goes through a
 * local helper that renews the credential when it is near expiry or rejected as expired, and that
 * retries transient failures with backoff. A NoSuchUpload reply in the first round triggers a
 * check for an existing object and then a single restart.
 */
package com.telvovex.app.data.network

import com.telvovex.app.data.backend.BackendUploadCredential
import com.telvovex.app.data.backend.Sha256Utils
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The lock map lives in the companion object, so separate uploader instances that share a store
 * directory still serialize on the same key. The partSize default of 8 MiB must fall within 100
 * KiB to 500 MiB, or upload fails its first check.
 */
internal class OssMultipartUploader(
    private val transport: OssMultipartTransport,
    private val store: FileUploadCheckpointStore,
    private val partSize: Long = 8L * 1_024 * 1_024,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val retryDelay: suspend (Long) -> Unit = { delayMillis -> delay(delayMillis) }
) {
    suspend fun upload(
        owner: Long,
        fileId: Long,
        file: File,
        sha256: String,
        initialCredential: BackendUploadCredential,
        renew: suspend () -> BackendUploadCredential,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): String {
        // One upload at a time per checkpoint directory, owner and file.
        val mutex = locks.getOrPut("${store.directory.absolutePath}:$owner:$fileId") { Mutex() }
        mutex.withLock {
        require(owner > 0 && fileId > 0 && partSize in 100L * 1_024..500L * 1_024 * 1_024)
        require(file.isFile && file.length() in 1..500 * 1_024 * 1_024L) { "" }
        currentCoroutineContext().ensureActive()
        val size = file.length()
        // Size and modification time are captured once, and assertUnchanged compares against them
        // throughout the upload.
        val modified = file.lastModified()
        require(Sha256Utils.fileSha256(file) == sha256) { "录音已变化，请重新准备上传" }

        var current = initialCredential

        // Refreshes 30 seconds before the credential runs out; no expiry means never.
        fun expiry(): Long =
            if (current.expiresIn <= 0) Long.MAX_VALUE
            else now() + current.expiresIn * 1_000 - 30_000

        // For example, with expiresIn of 3600 at now 0, expiresAt is 3,570,000 ms.
        var expiresAt = expiry()
        suspend fun refresh() {
            val replacement = renew()
            currentCoroutineContext().ensureActive()
            // A renewed credential must name the same bucket, endpoint and object key, because the
            // checkpoint and its parts are bound to that object.
            check(
                replacement.ossPath == initialCredential.ossPath &&
                    replacement.bucketName == initialCredential.bucketName &&
                    replacement.endpoint == initialCredential.endpoint
            ) { "上传凭证对应的对象已变化" }
            current = replacement
            expiresAt = expiry()
        }

        // Runs an OSS request, renewing expired tokens and retrying transient failures up to three times.
        suspend fun <T> authorized(block: suspend (BackendUploadCredential) -> T): T {
            var lastError: IOException? = null
            // A token-expired 403 refreshes and retries. Status 408, 429, 5xx, and IOExceptions
            // that are not OssUploadException wait 1000 ms and then 2000 ms. Any other OSS status
            // is rethrown immediately, and the third failure always propagates.
            for (attempt in 0 until 3) {
                currentCoroutineContext().ensureActive()
                if (now() >= expiresAt) refresh()
                try {
                    return block(current)
                } catch (error: IOException) {
                    lastError = error
                    val expired = error is OssUploadException &&
                        error.status == 403 &&
                        error.ossCode in setOf("SecurityTokenExpired", "InvalidSecurityToken", "ExpiredToken")
                    if (expired) {
                        if (attempt == 2) throw error
                        refresh()
                    } else {
                        if (error is OssUploadException &&
                            error.status !in listOf(408, 429) &&
                            error.status !in 500..599
                        ) throw error
                        if (attempt == 2) throw error
                        retryDelay(1000L shl attempt)
                    }
                }
            }
            throw requireNotNull(lastError)
        }

        fun assertUnchanged() {
            check(file.length() == size && file.lastModified() == modified) { "上传期间录音已变化" }
        }

        fun complete(checkpoint: UploadCheckpoint) {
            store.save(checkpoint.copy(completed = true))
            onProgress(size, size)
        }

        fun publicUrl(): String =
            "${current.publicBaseUrl.trimEnd('/')}/${current.ossPath}"

        // A saved checkpoint is reused only when every identifying field matches this file, the
        // current credential and partSize, and its parts pass validParts.
        var checkpoint = store.load(owner, fileId)?.takeIf { saved ->
            saved.owner == owner &&
                saved.fileId == fileId &&
                saved.sha256 == sha256 &&
                saved.size == size &&
                saved.filePath == file.absolutePath &&
                saved.bucket == current.bucketName &&
                saved.endpoint == current.endpoint &&
                saved.objectKey == current.ossPath &&
                saved.partSize == partSize &&
                saved.validParts()
        }

        // If the transport reports that the object already matches the hash and size, no parts are
        // sent.
        if (checkpoint != null && authorized { transport.matchesObject(it, sha256, size) }) {
            complete(checkpoint!!)
            return publicUrl()
        }

        // The second round runs only after the first round hit NoSuchUpload and the object did not
        // match; `it` is the round index.
        repeat(2) {
            // A completed or absent checkpoint leads to a fresh initiate, whose checkpoint is
            // saved before any part is sent.
            checkpoint = checkpoint?.takeIf { !it.completed } ?: run {
                val uploadId = authorized { transport.initiate(it, sha256) }
                check(uploadId.isNotBlank()) { "OSS没有返回上传标识" }
                UploadCheckpoint(
                    owner = owner,
                    fileId = fileId,
                    filePath = file.absolutePath,
                    sha256 = sha256,
                    size = size,
                    bucket = current.bucketName,
                    endpoint = current.endpoint,
                    objectKey = current.ossPath,
                    uploadId = uploadId,
                    partSize = partSize
                ).also(store::save)
            }

            try {
                // This is ceiling division. For example, 20 MiB with 8 MiB parts gives 3 parts,
                // and part 3 starts at 16 MiB with length 4 MiB.
                val totalParts = ((size + partSize - 1L) / partSize).toInt()
                for (part in 1..totalParts) {
                    currentCoroutineContext().ensureActive()
                    assertUnchanged()
                    val offset = part.toLong() * partSize - partSize
                    val length = minOf(partSize, size - offset)
                    // Parts already recorded are skipped but still reported as progress.
                    if (checkpoint!!.parts.containsKey(part)) {
                        onProgress(offset + length, size)
                    } else {
                        val tag = authorized { value ->
                            transport.uploadPart(value, checkpoint!!.uploadId, part, file, offset, length) { sent -> onProgress(offset + sent, size) }
                        }.trim('"')
                        // Surrounding quotes are stripped from the ETag, which must then be
                        // exactly 32 hex digits.
                        check(Regex("[a-fA-F0-9]{32}").matches(tag)) { "OSS没有返回有效分片回执" }
                        checkpoint = checkpoint!!.copy(parts = checkpoint!!.parts + (part to tag))
                        // Saving after every part lets a later call resume from the next missing
                        // part.
                        store.save(checkpoint!!)
                    }
                }

                assertUnchanged()
                // The file is rehashed in full before completion, because a length and timestamp
                // check alone cannot prove the content is the same.
                check(Sha256Utils.fileSha256(file) == sha256) { "上传期间录音已变化" }
                val receipt = authorized { transport.complete(it, checkpoint!!.uploadId, checkpoint!!.parts) }
                check(receipt.isNotBlank()) { "OSS没有确认文件合并" }
                complete(checkpoint!!)
                return publicUrl()
            } catch (error: OssUploadException) {
                // Only OssUploadException is caught here. Any code other than NoSuchUpload, or a
                // NoSuchUpload in the second round, propagates.
                if (error.ossCode != "NoSuchUpload" || it == 1) throw error
                if (authorized { value -> transport.matchesObject(value, sha256, size) }) {
                    complete(checkpoint!!)
                    return publicUrl()
                }
                // Clearing the checkpoint forces the next round to initiate a new upload id.
                checkpoint = null
            }
        }
        error("上传恢复失败")
        }
    }

    companion object {
        /**
         * Keys combine the store directory path, owner and file id, as built in upload.
         */
        private val locks = ConcurrentHashMap<String, Mutex>()
    }
}
