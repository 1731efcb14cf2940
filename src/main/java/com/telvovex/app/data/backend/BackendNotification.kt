package com.telvovex.app.data.backend

/** 系统通知。 */
data class BackendNotification(
    val id: Long,
    val type: String,
    val bizId: Long?,
    val title: String?,
    val content: String?,
    val readStatus: Int?,
    val createTime: String?,
    val readTime: String?
)
