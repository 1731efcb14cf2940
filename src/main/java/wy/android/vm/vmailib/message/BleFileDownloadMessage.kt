/*
 * Progress event for a BLE file transfer, posted as BleFileDownloadEvent, that tracks both package
 * counts and byte counts along with a status code.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * BLE文件下载进度消息
 */
class BleFileDownloadMessage(sender: Any) : Event<VMPenEventType>(
    sender = sender,
    type = VMPenEventType.BleFileDownloadEvent
) {
    /**
     * 下载状态常量
     */
    companion object {
        /**
         * Of these constants, only 0 and 1 are non-failure states. Each negative code names a
         * distinct failure, so a listener can treat status < 0 as any error.
         */
        const val STATUS_DOWNLOADING = 0    // 下载中
        const val STATUS_SUCCESS = 1        // 下载成功
        const val STATUS_ERROR = -1         // 下载失败
        const val STATUS_CANCELLED = -2     // 下载取消
        const val STATUS_FILE_NOT_FOUND = -3 // 文件未找到
        const val STATUS_DISCONNECTED = -4   // 设备断开连接
        const val STATUS_TIMEOUT = -5        // 传输超时
        const val STATUS_PACKET_LOSS = -6    // 包丢失过多
    }

    var fileName: String = ""              // 文件名
    var currentPackage: Int = 0            // 当前包号
    var totalPackages: Int = 0             // 总包数
    var bytesRead: Long = 0                // 当前已下载字节数
    var totalBytes: Long = 0               // 总字节数
    var status: Int = STATUS_DOWNLOADING   // 状态：0下载中，1成功，-1~-6各种错误
}
