/*
 * Holds a fuller user record than BackendUser, adding device count, timestamps kept as strings and
 * monthly quota; only phoneBound has a default, false.
 */
package com.telvovex.app.data.backend

data class BackendUserProfile(
    val id: Long,
    val email: String?,
    val nickname: String?,
    val phone: String?,
    val avatarUrl: String?,
    val wechatOpenid: String?,
    val status: Int?,
    val deviceCount: Int?,
    val createTime: String?,
    val lastLoginTime: String?,
    val quotaMinutes: Int?,
    val monthlyQuotaMinutes: Int?,
    val quotaResetDate: String?,
    val phoneBound: Boolean = false
)
