/*
 * Handles the result of the firmware upload. Success sends the OTA upgrade command for the same
 * path, and failure reports an FTP OTA failure. In both cases the FTP connection is then closed.
 */
package wy.android.vm.vmailib.service

import android.util.Log

internal class FirmwareUploadResultCallback(
    private val service: AIMeetService,
    private val firmwarePath: String

) : (Boolean, String) -> Unit {

    override fun invoke(success: Boolean, message: String) {
        if (success) {
            Log.d(service.TAG, "固件上传成功: $message")
            service.sendOtaUpgradeCommand(firmwarePath, 1)
        } else {
            service.onFtpOtaFailed("固件上传失败: $message")
        }
        // Disconnect errors are only printed, so they cannot change the result already reported.
        try {
            service.mFtpModel?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
