/*
 * Reports firmware upgrade state for one device, always as FirmwareUpgradeEvent. firmwareType
 * selects the companion stage the event describes, and the packet counters, errorMsg or version
 * carry that stage's detail.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * progress treats curPacket as zero-based. With totalPacket 4, curPacket 0 gives 0.25 and
 * curPacket 3 gives 1.0. A totalPacket below 1 yields 0.0 instead of dividing by zero.
 */
class FirmwareMessage(
    sender: Any,
    var mac: String,
    var firmwareType: String
) : Event<VMPenEventType>(sender, VMPenEventType.FirmwareUpgradeEvent) {

    /** 当前进度分包 */
    var curPacket: Int = 0

    /** 总进度分包 */
    var totalPacket: Int = 0

    /** 升级失败时的错误信息 */
    var errorMsg: String? = null

    /** 当前固件版本信息 */
    var version: String? = null

    /**
     * 获取升级进度百分比
     * @return 0.0 - 1.0 的进度值
     */
    val progress: Double
        get() = if (totalPacket < 1) 0.0 else (curPacket + 1).toDouble() / totalPacket

    /**
     * firmwareType is a plain String, so senders and subscribers must use these exact values.
     */
    companion object {
        /** 固件升级开始 */
        const val FIRMWARE_TYPE_UPGRADE_START = "firmware_type_upgrade_start"

        /** 固件升级成功 */
        const val FIRMWARE_TYPE_UPGRADE_SUCCESS = "firmware_type_upgrade_success"

        /** 固件升级失败 */
        const val FIRMWARE_TYPE_UPGRADE_ERROR = "firmware_type_upgrade_error"

        /** 固件升级中（进度更新） */
        const val FIRMWARE_TYPE_PROGRESS = "firmware_type_upgrading"

        /** 固件版本回执 */
        const val FIRMWARE_TYPE_PUYUAN_VERSION = "firmware_type_puyuan_version"

        /** 固件版本回执（其他设备） */
        const val FIRMWARE_TYPE_VERSION = "firmware_type_version"
    }
}
