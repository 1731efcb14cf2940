package com.telvovex.app.data.network

/**
 * 模型信息
 */
data class ModelInfo(
    val code: String,
    val name: String,
    val description: String
)
