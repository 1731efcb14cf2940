/*
 * Event telling subscribers a device SN. sn starts empty and cmd defaults to CMD_CPU_ID, so an
 * unset event reads as an empty CPU-ID SN.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 设备SN事件
 *
 * 用于向订阅者通知设备的SN数据
 *
 */
class DeviceSNMessage(sender: Any) : Event<VMPenEventType>(sender, VMPenEventType.DeviceSNEvent) {

    /** sn */
    var sn: String = ""

    /** SN类型的命令码 */
    var cmd: Int = CMD_CPU_ID

    /**
     * The two values cmd takes to say which SN kind sn holds.
     */
    companion object {

        /** CPUID命令码 */
        const val CMD_CPU_ID = 0x14

        /** 真实SN命令码 */
        const val CMD_REAL_SN = 0x18

    }
}
