/*
 * Uploads the local firmware as ota_firmware.bin with progress and result callbacks, and does
 * nothing while mFtpModel is null.
 */
package wy.android.vm.vmailib.service

internal class FirmwareUploadCoroutine(
    private val service: AIMeetService,
    private val firmwarePath: String,

) {
    suspend fun execute() {
        service.mFtpModel?.uploadFile(
            firmwarePath,
            "ota_firmware.bin",
            FirmwareProgressCallback(service),
            FirmwareUploadResultCallback(service, firmwarePath)
        )
    }
}
