package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 关机应答事件（0x85）
 */
class PowerOffMessage(
    sender: Any,
    /** 设备应答字节 */
    var reply: Byte
) : Event<VMPenEventType>(sender, VMPenEventType.PowerOffEvent)
