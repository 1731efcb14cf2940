package com.telvovex.app.data.network

/**
 * 消息内容（简单格式）
 */
data class MessageContent(
    val role: String,
    val content: String
)
