package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.bean.FtpInfo
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * FTP配置信息就绪事件
 *
 */
class FtpInfoReadyMessage(sender: Any,
                          /** 设备MAC地址 */
                          var mac: String,
                          /** FTP配置信息 */
                          var ftpInfo: FtpInfo) :
    Event<VMPenEventType>(sender, VMPenEventType.FtpInfoReadyEvent)
