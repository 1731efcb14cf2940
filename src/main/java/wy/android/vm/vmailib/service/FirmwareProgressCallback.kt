/*
 * Turns byte-level upload progress into a percentage and dispatches it as an upgrading
 * FirmwareMessage, with curPacket as the percent out of a fixed 100.
 */
package wy.android.vm.vmailib.service

import wy.android.vm.vmailib.message.FirmwareMessage

internal class FirmwareProgressCallback(
    private val service: AIMeetService
) : (Long, Long) -> Unit {

    override fun invoke(curBytes: Long, totalBytes: Long) {
        // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 25.
        val progress = ((curBytes * 100) / totalBytes).toInt()

        service.dispatchEvent(
            FirmwareMessage(
                service,
                service.mCurBleDevice?.mac.orEmpty(),
                "firmware_type_upgrading"
            ).apply {
                curPacket = progress
                totalPacket = 100
            }
        )
    }

}
