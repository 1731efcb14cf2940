/*
 * Builds the fixed 9-byte command that announces a firmware image for OTA, and classifies the
 * device's reply code.
 */
package wy.android.vm.vmailib.ota

import wy.android.vm.vmailib.util.ChecksumCalculatorUtils

object OtaCommandProtocol {
    const val FIRMWARE_TYPE_MAIN = 0x01
    const val FIRMWARE_TYPE_SECONDARY = 0x02

    fun buildCommand(firmware: ByteArray, firmwareType: Int): ByteArray {
        // Any type other than 0x01 or 0x02 throws IllegalArgumentException.
        require(
            firmwareType == FIRMWARE_TYPE_MAIN ||
                firmwareType == FIRMWARE_TYPE_SECONDARY
        )

        val firmwareSize = firmware.size
        val firmwareCrc = ChecksumCalculatorUtils.calculateFirmwareCrc(firmware)

        // Layout is 0x90 0xAA, then the type, then the size as four little-endian bytes, then the
        // low 16 bits of the CRC little-endian. For example, size 0x012345 becomes 45 23 01 00.
        return byteArrayOf(
            0x90.toByte(),
            0xAA.toByte(),
            firmwareType.toByte(),
            (firmwareSize and 0xFF).toByte(),
            ((firmwareSize shr 8) and 0xFF).toByte(),
            ((firmwareSize shr 16) and 0xFF).toByte(),
            ((firmwareSize shr 24) and 0xFF).toByte(),
            (firmwareCrc and 0xFF).toByte(),
            ((firmwareCrc shr 8) and 0xFF).toByte()
        )
    }

    /**
     * Both 0x00 and 0x01 count as accepted, and every other code does not.
     */
    fun isAcceptedResponse(result: Int): Boolean {
        return result == 0x00 || result == 0x01
    }
}
