package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * FTP 音频文件下载进度事件
 */
class AudioFileOperateMessage(sender: Any) : Event<VMPenEventType>(sender, VMPenEventType.AudioFileDownEvent) {
    /** 下载进度 0.0 - 1.0 */
    var downloadProgress: Double = 0.0
    /** 下载速率（字节/秒） */
    var downloadSpeedBPS: Double = 0.0
    /** 下载的文件 */
    var downloadFile: AudioFile? = null
    /** 是否下载成功 */
    var downloadSucc: Boolean = false
}
