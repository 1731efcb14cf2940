package com.telvovex.app.domain.repository

/**
 * 固件更新信息
 */
data class FirmwareUpdateInfo(
    val version: String,
    val releaseNotes: String?
)
