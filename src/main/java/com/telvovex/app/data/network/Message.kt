package com.telvovex.app.data.network

/**
 * 消息内容（数组格式）
 */
data class Message(
    val role: String,
    val content: List<ContentItem>
)
