/*
 * Reports an FTP connection failure as an OTA failure, putting a prefix before the given message.
 */
package wy.android.vm.vmailib.service

internal class FtpConnectFailureCoroutine(
    private val service: AIMeetService
) {
    fun execute(message: String) {
        service.onFtpOtaFailed("FTP连接失败: $message")
    }
}
