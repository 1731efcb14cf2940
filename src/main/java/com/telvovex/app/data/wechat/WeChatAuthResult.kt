package com.telvovex.app.data.wechat

/**
 * Outcome of one login: an authorization code or a user-facing message.
 */
sealed interface WeChatAuthResult {
    data class Success(
        val code: String
    ) : WeChatAuthResult

    data class Failure(
        val message: String
    ) : WeChatAuthResult
}
