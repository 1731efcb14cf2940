package com.telvovex.app.data.backend

import com.google.gson.annotations.SerializedName

/** OTA 任务。 */
data class BackendOtaItem(
    val mcuType: String,
    val taskId: Long,
    @SerializedName("otaDeviceId") val otaDeviceId: Long,
    val firmwareId: Long,
    val version: String,
    val downloadUrl: String,
    val md5: String?,
    val fileSize: Long,
    val isMandatory: Int?,
    val releaseNotes: String?
)
