package com.telvovex.app.data.backend

/** 登录请求体。 */
data class BackendLoginRequest(
    val email: String,
    val password: String,
    val captchaId: String,
    val captchaCode: String
)
