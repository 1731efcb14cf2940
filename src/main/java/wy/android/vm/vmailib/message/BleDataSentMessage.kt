package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * BLE数据发送事件消息
 */
class BleDataSentMessage(
    sender: Any,
    var dataHex: String = "",  // 发送的数据（16进制表示）
    var description: String = "" // 命令描述
) : Event<VMPenEventType>(
    sender = sender,
    type = VMPenEventType.BleDataSentEvent
)
