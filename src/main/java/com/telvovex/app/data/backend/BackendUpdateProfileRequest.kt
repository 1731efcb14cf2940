/*
 * Profile update request in which the nickname, phone and avatar URL may each be null.
 */
package com.telvovex.app.data.backend

data class BackendUpdateProfileRequest(
    val nickname: String?,
    val phone: String?,
    val avatarUrl: String?,
)
