package com.telvovex.app.data.network

/**
 * 错误详情
 */
data class ErrorDetail(
    val code: String = "",
    val message: String = "",
    val type: String = ""
)
