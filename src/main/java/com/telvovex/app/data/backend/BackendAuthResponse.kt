/*
 * Token pair, expiry and user returned by every login, register and refresh call.
 */
package com.telvovex.app.data.backend

data class BackendAuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val user: BackendUser
)
