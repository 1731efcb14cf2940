/*
 * Holds a backend user's fields, with phone defaulting to null and phoneBound to false.
 */
package com.telvovex.app.data.backend

data class BackendUser(
    val id: Long,
    val email: String?,
    val nickname: String?,
    val avatarUrl: String?,
    val status: Int?,
    val quotaMinutes: Int?,
    val phone: String? = null,
    val phoneBound: Boolean = false
)
