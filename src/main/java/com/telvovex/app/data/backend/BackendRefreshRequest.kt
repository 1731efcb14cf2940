/*
 * Wraps a single refresh token as the only field of the request.
 */
package com.telvovex.app.data.backend

data class BackendRefreshRequest(
    val refreshToken: String,
)
