/*
 * Runs a blocking OkHttp call from a suspend function, closing the response after the block and
 * aborting the call when the coroutine is cancelled.
 */
package com.telvovex.app.data.network

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response

suspend inline fun <T> Call.withCancellableResponse(crossinline block: (Response) -> T): T =
    coroutineScope {
        // Cancels the blocking OkHttp call as soon as the surrounding coroutine is cancelled.
        val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (error: Throwable) {
                // awaitCancellation only ends by throwing, so this runs whenever the watcher is
                // cancelled, aborting the call.
                this@withCancellableResponse.cancel()
                throw error
            }
        }
        try {
            execute().use { response ->
                block(response)
            }
        } catch (error: Exception) {
            // If the scope was cancelled, this throws CancellationException in place of the
            // aborted call's error.
            ensureActive()
            throw error
        } finally {
            // Without this, coroutineScope would wait forever on the watcher.
            cancellation.cancel()
        }
    }
