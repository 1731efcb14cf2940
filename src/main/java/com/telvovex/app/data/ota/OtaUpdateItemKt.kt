/*
 * Converts a backend OTA record into an OtaUpdateItem, returning null for MCU types other than 94T
 * and PY032F. It treats isMandatory as true only when it equals 1.
 */
package com.telvovex.app.data.ota

import com.telvovex.app.data.backend.BackendOtaItem

fun BackendOtaItem.toOtaUpdateItem(): OtaUpdateItem? {
    if (mcuType != "94T" && mcuType != "PY032F") {
        return null
    }
    return OtaUpdateItem(
        mcuType = mcuType,
        taskId = taskId,
        otaDeviceId = otaDeviceId,
        firmwareId = firmwareId,
        version = version,
        downloadUrl = downloadUrl,
        md5 = md5,
        fileSize = fileSize,
        isMandatory = isMandatory == 1,
        releaseNotes = releaseNotes,
    )
}
