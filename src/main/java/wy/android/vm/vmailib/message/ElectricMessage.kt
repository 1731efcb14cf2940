package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 电量事件
 */
class ElectricMessage(
    sender: Any,
    type: VMPenEventType,
    /** 电量百分比 0~100 */
    var electric: Int
) : Event<VMPenEventType>(sender, type)
