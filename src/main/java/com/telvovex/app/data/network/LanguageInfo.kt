package com.telvovex.app.data.network

/**
 * 语言信息
 */
data class LanguageInfo(
    val code: String,
    val name: String,
    val description: String
)
