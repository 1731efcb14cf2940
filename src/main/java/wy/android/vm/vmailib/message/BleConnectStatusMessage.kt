package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 蓝牙连接状态事件
 */
class BleConnectStatusMessage(
    sender: Any,
    type: VMPenEventType,
    /** 设备mac */
    var mac: String,
    /** 连接状态 */
    var state: BleState
) : Event<VMPenEventType>(sender, type)
