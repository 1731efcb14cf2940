package com.telvovex.app.data.model

/**
 * 设备文件数据模型
 */
data class DeviceFile(
    val fileName: String,
    val fileSize: Long,
    val duration: Int,
    val createdAt: Long
)
