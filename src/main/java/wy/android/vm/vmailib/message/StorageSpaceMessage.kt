package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 存储空间信息事件
 *
 * 包含笔设备的存储空间使用情况
 *
 */
class StorageSpaceMessage(sender: Any,
                          type: VMPenEventType,
                          /** 是否成功 true-返回数据成功 */
                          var success: Boolean,
                          /** 总存储空间 */
                          var totalSpace: Long = 0,
                          /** 已用存储空间（字节） */
                          var usedSpace: Long = 0,
) : Event<VMPenEventType>(sender, type) {

    /**
     * 获取可用空间（GB）
     */
    val availableSpaceGB: Float
        get() = (totalSpace - usedSpace) / 1024f / 1024f / 1024f

    /**
     * 获取已用空间（GB）
     */
    val usedSpaceGB: Float
        get() = usedSpace / 1024f / 1024f / 1024f

    /**
     * 获取总空间
     */
    val totalSpaceGB: Long
        get() = totalSpace / 1024L / 1024L / 1024L

}
