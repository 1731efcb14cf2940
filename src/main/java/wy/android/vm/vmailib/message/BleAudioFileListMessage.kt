/*
 * Event posted as BleAudioFileListEvent that carries a file count and a file list, plus an enum
 * for the numeric format codes. fileCount is passed separately and is not checked against
 * audioFiles.size.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * BLE音频文件列表事件消息
 */
class BleAudioFileListMessage(
    sender: Any,
    var fileCount: Int = 0,
    var audioFiles: List<AudioFile> = emptyList()
) : Event<VMPenEventType>(
    sender = sender,
    type = VMPenEventType.BleAudioFileListEvent
) {
    /**
     * The values match the AudioFile.fileFormat codes. fromValue maps any unmatched number, such
     * as 7, to UNKNOWN, and -1 also maps there.
     */
    enum class FileFormat(val value: Int) {
        MP3(0), WAV(1), OPUS_V1(2), OPUS_V2(3), UNKNOWN(-1);

        /**
         * 获取文件格式名称
         */
        fun getDisplayName(): String {
            return when (this) {
                MP3 -> "MP3"
                WAV -> "WAV"
                OPUS_V1 -> "OPUS V1"
                OPUS_V2 -> "OPUS V2"
                UNKNOWN -> "未知"
            }
        }

        companion object {
            fun fromValue(value: Int): FileFormat {
                return values().firstOrNull { it.value == value } ?: UNKNOWN
            }
        }
    }
}
