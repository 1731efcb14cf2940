package com.telvovex.app.data.network

/**
 * 错误响应
 */
data class ErrorResponse(
    val error: ErrorDetail? = null
)
