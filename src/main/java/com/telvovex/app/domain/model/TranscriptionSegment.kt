package com.telvovex.app.domain.model

/**
 * 转写片段实体类
 */
data class TranscriptionSegment(
    val id: Long = 0,
    val fileId: Long,
    val speaker: String,
    val startTime: Int,
    val endTime: Int,
    val content: String,
    val emotion: String = ""
)
