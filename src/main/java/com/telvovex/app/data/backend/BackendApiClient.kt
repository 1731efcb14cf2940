package com.telvovex.app.data.backend

import java.io.IOException
import java.net.URLEncoder

/**
 * True for HTTP 401 or API code 40100; any other throwable type never counts.
 */
private fun Throwable.isAuthInvalid(): Boolean {
    return when (this) {
        is BackendApiException -> httpCode == 401 || apiCode == 40100
        else -> false
    }
}

/**
 * BackendApiException is matched before IOException, so its 4xx codes are not retried despite it
 * being an IOException.
 */
private fun Throwable.isRetryableTaskCreationError(): Boolean {
    return when (this) {
        is BackendApiException -> {
            val code = httpCode
            val apiCode = apiCode
            (code != null && code >= 500) || (apiCode != null && apiCode >= 50000)
        }

        is IOException -> true
        else -> false
    }
}

/**
 * Form encoding: "a b&c" becomes "a+b%26c", so spaces turn into '+'.
 */
internal fun String.urlEncode(): String {
    return URLEncoder.encode(this, Charsets.UTF_8.name())
}
