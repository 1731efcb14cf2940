package com.telvovex.app.data.local.security

/**
 * 已保存的登录凭据（邮箱 + 密码），由 [CredentialStore.loadCredentials] 返回。
 */
data class SavedCredentials(
    val email: String,
    val password: String
)
