package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 指示灯状态事件（0x0E / 0x95）
 */
class PilotLampMessage(
    sender: Any,
    /** 指示灯是否打开 */
    var on: Boolean,
    /** 0x95 应答携带的参数 */
    var param: Int?
) : Event<VMPenEventType>(sender, VMPenEventType.PilotLampEvent)
