package com.telvovex.app.data.network

/**
 * 转写详情
 */
data class TranscribeDetail(
    val text: String,
    val beginTime: Long,  // 毫秒
    val endTime: Long,    // 毫秒
    val speaker: String,
    val confidence: Double,
    val emotion: String = ""  // 情绪
)
