/*
 * Progress event for an audio file download, posted as AudioFileDownEvent with counts, speed and a
 * status code.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

class AudioDownMessage(sender: Any) : Event<VMPenEventType>(sender = sender, type = VMPenEventType.AudioFileDownEvent) {

    companion object {
        /**
         * Non-negative codes mean progress or success and negative codes mean failure. The
         * OPTIMIZE_* values share the status field with the download codes.
         */
        const val DOWNLOAD_STATUS_DOWNLOADING = 0
        const val DOWNLOAD_STATUS_SUCCESS = 1
        const val DOWNLOAD_STATUS_ERROR = -1
        const val OPTIMIZE_SUCCESS = 2
        const val OPTIMIZE_ERROR = -2
    }

    var fileName: String = ""               // 音频文件名
    var bytesRead: Long = 0                 // 当前已下载的字节数（或当前包序号）
    var totalSize: Long = 0                 // 音频文件总大小（或总包数）
    var status: Int = DOWNLOAD_STATUS_DOWNLOADING // 状态：0下载中，1成功，-1/-2错误
    var speed: Double = 0.0                 // 下载速率（KB/s 或 包/s）
}
