/*
 * Holds a signed-in user's tokens, expiry time and profile; phone defaults to empty and unbound.
 */
package com.telvovex.app.data.backend

data class BackendSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMillis: Long,
    val userId: Long,
    val userEmail: String,
    val nickname: String,
    val avatarUrl: String,
    val phone: String = "",
    val phoneBound: Boolean = false,
) {
    /**
     * Reports expiry early by the buffer: with the default 60000 ms, expiresAtMillis 100000 counts
     * as expired from clock time 40000.
     */
    fun isExpired(bufferMillis: Long = 60_000L): Boolean {
        return System.currentTimeMillis() + bufferMillis >= expiresAtMillis
    }
}
