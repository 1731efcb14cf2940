/*
 * Wraps the one non-null code string sent for WeChat app login.
 */
package com.telvovex.app.data.backend

data class BackendWechatAppLoginRequest(
    val code: String
)
