package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 删除文件事件
 * ospId: 0x92
 *
 */
class RemoveFileMessage(sender: Any,
                        /** 是否删除成功 true-成功 */
                        var success: Boolean,
                        /** 要删除的文件名 */
                        var fileName: String = ""
) : Event<VMPenEventType>(sender, VMPenEventType.RemoveFileEvent)
