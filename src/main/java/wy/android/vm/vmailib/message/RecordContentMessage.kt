/*
 * Carries one compressed chunk of pen recording data, with its device MAC and record time, under a
 * caller-chosen event type.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

class RecordContentMessage(sender: Any,
                           /** 数据内容类型 */
                           @get:JvmName("getType_2")
                           var type: VMPenEventType,
                           /** 笔设备Mac地址 */
                           var mac: String,
                           /** 压缩源数据byte[] */
                           var content: ByteArray,
                           /** 笔录音时间 */
                           var recordTime: Long) :
    Event<VMPenEventType>(sender, type)
