package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 笔设备录音直播状态回执事件
 */
class DeviceRecordStatusMessage(
    sender: Any,
    type: VMPenEventType,
    /** 笔mac */
    var mac: String,
    /** 笔设备与APP对笔录音直播状态 */
    var state: LiveMeetState,
    /** 当前录音ID */
    var recordId: String? = null,
    /** 本地录音文件路径 */
    var filePath: String? = null
) : Event<VMPenEventType>(sender, type)
