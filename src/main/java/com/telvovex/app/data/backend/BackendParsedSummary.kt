package com.telvovex.app.data.backend

/** 后端解析后的摘要。 */
data class BackendParsedSummary(
    val content: String,
    val title: String?
)
