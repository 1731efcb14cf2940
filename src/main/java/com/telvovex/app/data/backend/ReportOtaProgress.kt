/*
 * Reports OTA progress by POSTing an empty JSON body to an endpoint whose query string carries the
 * task, device and status, plus the error message when it is not blank. Only that message is
 * URL-encoded.
 */
package com.telvovex.app.data.backend

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sent without auth, with a debug log line before and after the POST.
 */
suspend fun BackendApiClient.sendOtaProgress(request: BackendOtaProgressRequest): Int = withContext(Dispatchers.IO) {
    Log.d("BackendApiClient", "[OTA] 上报进度: taskId=${request.taskId}, deviceId=${request.deviceId}, status=${request.status}, errorMsg=${request.errorMsg}")
    
    // 使用 POST 请求，参数通过 URL 传递
    
    // 构造带参数的 URL
    val endpoint = "v1/ota/progress?taskId=${request.taskId}&deviceId=${request.deviceId}&status=${request.status}${
        if (!request.errorMsg.isNullOrBlank()) "&errorMsg=${request.errorMsg.urlEncode()}" else ""
    }"
    
    // 发送 POST 请求，Body 为空 Map，但实际参数在 URL 中
    post<Unit>(endpoint, emptyMap<String, String>(), requiresAuth = false, responseType = OtaProgressUnitToken().type)
    // As the block's last expression, this Log.d call's Int return value becomes the function's
    // result.
    Log.d("BackendApiClient", "[OTA] 上报进度完成: taskId=${request.taskId}, status=${request.status}")
}
