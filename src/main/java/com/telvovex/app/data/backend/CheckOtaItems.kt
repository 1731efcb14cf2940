/*
 * Builds the OTA check query from the serial and whichever versions are non-blank, then sends a
 * GET through the client's get with false as its second argument. The call is parsed into a list
 * using CheckOtaItemsTypeToken. The request and every returned item are logged, and the list is
 * returned as parsed.
 */
package com.telvovex.app.data.backend

import android.util.Log

/**
 * 检查 OTA 更新
 *
 * GET /v1/ota/check
 * 认证: 无需认证
 *
 * @param deviceSn 设备序列号（必填）
 * @param mcu94tVersion 94T 芯片当前版本（可选）
 * @param py032fVersion 032F 芯片当前版本（可选）
 * @param hardwareVersion 硬件版本号（可选）
 * @return 需要升级的固件列表
 */
suspend fun checkOtaItems(
    client: BackendApiClient,
    deviceSn: String,
    mcu94tVersion: String?,
    py032fVersion: String?,
    hardwareVersion: String?
): List<BackendOtaItem> {
    // deviceSn always comes first after '?', so each optional key starts with '&'. For example,
    // with only hardwareVersion "A1" set, the query is ?deviceSn=X&hardwareVersion=A1.
    val query = buildString {
        append("?deviceSn=${deviceSn.urlEncode()}")
        // Null, empty or whitespace-only versions are left out of the query entirely rather than
        // sent as empty values.
        if (!mcu94tVersion.isNullOrBlank()) append("&mcu94tVersion=${mcu94tVersion.urlEncode()}")
        if (!py032fVersion.isNullOrBlank()) append("&py032fVersion=${py032fVersion.urlEncode()}")
        if (!hardwareVersion.isNullOrBlank()) append("&hardwareVersion=${hardwareVersion.urlEncode()}")
    }

    // The log shows the raw values, not the URL-encoded ones.
    Log.d("BackendApiClient", "[OTA] 检查更新请求: deviceSn=$deviceSn, mcu94tVersion=$mcu94tVersion, py032fVersion=$py032fVersion, hardwareVersion=$hardwareVersion")

    // The TypeToken subclass keeps the List<BackendOtaItem> element type, which erasure would
    // otherwise lose.
    val response: List<BackendOtaItem> = client.get(
        "v1/ota/check$query",
        false,
        CheckOtaItemsTypeToken().type
    )

    Log.d("BackendApiClient", "[OTA] 检查更新响应: ${response.size} 个升级项")
    // The index is shifted by one so the log counts from 1, e.g. [1/3] for the first of three
    // items.
    response.forEachIndexed { index, item ->
        Log.d(
            "BackendApiClient",
            "[OTA] 升级项[${index + 1}/${response.size}]: mcuType=${item.mcuType}, version=${item.version}, taskId=${item.taskId}, otaDeviceId=${item.otaDeviceId}, url=${item.downloadUrl}"
        )
    }

    return response
}
