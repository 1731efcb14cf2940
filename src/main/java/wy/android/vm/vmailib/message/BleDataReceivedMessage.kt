package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * BLE数据接收事件消息
 */
class BleDataReceivedMessage(
    sender: Any,
    var dataHex: String = "",  // 接收到的数据（16进制表示）
    var cmd: Int = 0,          // 命令码
    var description: String = "" // 命令描述
) : Event<VMPenEventType>(
    sender = sender,
    type = VMPenEventType.BleDataReceivedEvent
)
