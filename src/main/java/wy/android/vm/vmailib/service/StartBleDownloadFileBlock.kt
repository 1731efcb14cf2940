/*
 * Begins a BLE file download. It opens the destination file, makes it the service's active
 * download stream, zeroes the progress and packet counters, sends the download request and starts
 * the timeout timer.
 */
package wy.android.vm.vmailib.service

import android.util.Log

import java.io.File
import java.io.FileOutputStream

import wy.android.vm.vmailib.message.BleFileDownloadMessage

internal class StartBleDownloadFileBlock(
    private val savePath: String,
    private val service: AIMeetService,
    private val fileName: String,
) {
    fun execute() {
        val saveFile = File(savePath)
        saveFile.parentFile?.mkdirs()
        // If the file cannot be opened, an error event is sent and the previous download state
        // stays untouched.
        val stream = try { FileOutputStream(saveFile) } catch (e: Exception) {
            Log.e(service.TAG, "[BLE下载] 创建文件失败: ${e.message}")
            service.dispatchEvent(BleFileDownloadMessage(service).apply {
                fileName = this@StartBleDownloadFileBlock.fileName; status = BleFileDownloadMessage.STATUS_ERROR
            }); return
        }
        // Any earlier stream is closed only after the new one has opened, and errors from that
        // close are ignored.
        runCatching { service.mBleDownloadOutputStream?.close() }
        service.mBleDownloadFileName = fileName; service.mBleDownloadOutputStream = stream; service.mBleDownloadFile = saveFile
        service.mBleDownloadBytes = 0L; service.mBleDownloadCurrentPackage = 0; service.mBleDownloadTotalPackages = 0
        service.mBleDownloadPacketSize = 0; service.mLastExpectedPackageNum = -1
        // Download request: 0x84, ASCII file name, then four zero bytes
        val cmd = mutableListOf<Byte>()
        // For a name such as "a.bin" the command is 10 bytes: 1 opcode, 5 name bytes and 4 zeros.
        cmd.add(0x84.toByte()); cmd.addAll(fileName.toByteArray(Charsets.US_ASCII).toList())
        cmd.add(0); cmd.add(0); cmd.add(0); cmd.add(0)
        service.sendBleCMD(cmd.toByteArray())
        Log.d(service.TAG, "[BLE下载] 开始下载: $fileName"); service.startDownloadTimeoutTimer()
    }
}
