/*
 * Plain data class, not an Event. equals and hashCode compare only type, because electric (0–100)
 * is declared in the body.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType

/**
 * 设备状态变化事件
 *
 */
data class DeviceStatusMessage(var type: VMPenEventType) {

    /**
     * 电量 电池百分比 0~100
     */
    var electric = 0

    companion object {
        /** 电量信息 */
        val TYPE_ELECTRIC = "TYPE_ELECTRIC"

    }
}
