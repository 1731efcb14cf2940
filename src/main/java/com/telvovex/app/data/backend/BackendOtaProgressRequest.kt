package com.telvovex.app.data.backend

/** OTA 进度上报请求体。 */
data class BackendOtaProgressRequest(
    val taskId: Long,
    val deviceId: Long,
    val status: Int,
    val errorMsg: String? = null
)
