/*
 * Decides whether a failed upload is worth retrying, judging only by the exception's type and its
 * HTTP or OSS status.
 */
package com.telvovex.app.data.worker

import com.telvovex.app.data.backend.BackendApiException
import com.telvovex.app.data.network.OssUploadException
import java.io.IOException

object UploadRetryPolicy {
    /**
     * The two upload exception types are matched before IOException, so they follow their own
     * rules. For example, status 403 retries only for the three token codes, and a backend error
     * with a null httpCode is retried.
     */
    fun canRetry(error: Throwable): Boolean = when (error) {
        is OssUploadException -> error.status in setOf(408, 429) || error.status in 500..599 ||
            (error.status == 403 && error.ossCode in setOf("SecurityTokenExpired", "InvalidSecurityToken", "ExpiredToken"))
        is BackendApiException -> error.httpCode == null || error.httpCode in setOf(408, 429) || error.httpCode in 500..599
        is IOException -> true
        else -> false
    }
}
