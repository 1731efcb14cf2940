/*
 * Names the two firmware images, each with a file name and a bit mask.
 */
package com.telvovex.app.data.ota

enum class OtaFirmware(val fileName: String, val typeMask: Int) {
    MAIN("94TOta.bin", 0x01),
    SECONDARY("pyOta.bin", 0x02),
}
