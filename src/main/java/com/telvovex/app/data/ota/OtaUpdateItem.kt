/*
 * Holds one OTA update offer for a chip type, with derived file name, firmware kind and display
 * label. Only the types 94T and PY032F map to a firmware kind; other types get fallbacks or an
 * exception.
 */
package com.telvovex.app.data.ota

data class OtaUpdateItem(
    val mcuType: String,
    val taskId: Long,
    val otaDeviceId: Long,
    val firmwareId: Long,
    val version: String,
    val downloadUrl: String,
    val md5: String?,
    val fileSize: Long,
    val isMandatory: Boolean,
    val releaseNotes: String?,
) {
    /**
     * For the two known types these names match OtaFirmware's file names. Otherwise the last URL
     * path segment without the query is used, e.g. "a/b/fw.bin?t=1" gives "fw.bin"; a blank result
     * becomes "<version>.bin".
     */
    val localFilename: String
        get() = when (mcuType) {
            "94T" -> "94TOta.bin"
            "PY032F" -> "pyOta.bin"
            else -> downloadUrl.substringBefore('?').substringAfterLast('/').ifBlank { "$version.bin" }
        }

    /**
     * Throws for any type but the two known ones, so read it only on items whose type was checked.
     */
    val firmwareType: OtaFirmware
        get() = when (mcuType) {
            "94T" -> OtaFirmware.MAIN
            "PY032F" -> OtaFirmware.SECONDARY
            else -> throw IllegalArgumentException("未知 MCU 类型: $mcuType")
        }

    val chipLabel: String
        get() = when (mcuType) {
            "94T" -> "DSP"
            "PY032F" -> "MCU"
            else -> mcuType
        }

    companion object {
        const val MCU_TYPE_94T = "94T"
        const val MCU_TYPE_PY032F = "PY032F"
    }
}
