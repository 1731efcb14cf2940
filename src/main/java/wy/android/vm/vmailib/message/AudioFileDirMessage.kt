/*
 * Event posted as AudioFilesDirEvent that carries a file list, a single file, or both. audioFiles
 * and newFile start null.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

class AudioFileDirMessage(sender: Any) : Event<VMPenEventType>(sender = sender, type = VMPenEventType.AudioFilesDirEvent) {
    var isResultAll: Boolean = false
    var audioFiles: MutableList<AudioFile>? =null
    var newFile: AudioFile? = null
}
