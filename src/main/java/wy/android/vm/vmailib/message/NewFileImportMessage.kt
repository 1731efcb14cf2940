package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 检测新文件应答事件（0x0D）
 */
class NewFileImportMessage(
    sender: Any,
    /** 0 无新文件，1 有新文件，255 不支持WiFi功能 */
    var state: Int
) : Event<VMPenEventType>(sender, VMPenEventType.NewFileImportEvent)
