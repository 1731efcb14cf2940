/*
 * Wraps a typed payload with a code, message and optional timestamp.
 */
package com.telvovex.app.data.backend

data class BackendEnvelope<T>(
    val code: Int,
    val message: String,
    val data: T,
    val timestamp: Long?
)
