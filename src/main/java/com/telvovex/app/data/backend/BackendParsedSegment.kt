package com.telvovex.app.data.backend

/** 后端解析后的对话片段。 */
data class BackendParsedSegment(
    val beginTimeMs: Long,
    val endTimeMs: Long,
    val speaker: String,
    val text: String,
    val emotion: String
)
