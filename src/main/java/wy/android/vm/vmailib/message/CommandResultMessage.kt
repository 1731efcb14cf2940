/*
 * Carries the result of one device command to event-bus subscribers, always tagged as
 * CommandResultEvent. success tells which optional fields apply: data on success, errorMsg on
 * failure, and subCommand or action only for some commands. getCmdHex writes cmd as two-digit
 * uppercase hex, so 10 gives "0x0A". getCmdName maps known codes to debug labels.
 */
package wy.android.vm.vmailib.message

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event

/**
 * 命令执行结果事件
 *
 * 用于向订阅者通知设备命令的执行结果
 *
 */
class CommandResultMessage(
    sender: Any,
    /** 命令码 */
    var cmd: Int,
    /** 执行是否成功 */
    var success: Boolean,
    /** 返回数据（成功时） */
    var data: Any? = null,
    /** 错误信息（失败时） */
    var errorMsg: String? = null,
    /** 子命令码 */
    var subCommand: Int? = null,
    /** 动作结果（部分命令有效） */
    var action: Int? = null
) : Event<VMPenEventType>(sender, VMPenEventType.CommandResultEvent) {

    /**
     * 获取命令码的16进制字符串表示
     */
    fun getCmdHex(): String = "0x%02X".format(cmd)

    /**
     * 获取命令名称（用于调试）
     */
    fun getCmdName(): String = when (cmd) {
        0x03 -> "FTP地址"
        0x04 -> "FTP端口"
        0x05 -> "FTP账号"
        0x06 -> "FTP密码"
        0x0B -> "WiFi SSID"
        0x0C -> "WiFi密码"
        0x50 -> "设备绑定/激活"
        0x87 -> "WiFi开关"
        0x88 -> "固件升级应答"
        0x89 -> "固件升级数据"
        0x90 -> "固件升级命令"
        0x91 -> "设备鉴权"
        0x92 -> "删除文件"
        // Branch order does not matter, since each branch matches one distinct value; any unlisted
        // code falls to the unknown label.
        0x0A -> "使用记录"
        0x17 -> "硬件版本"
        else -> "未知命令"
    }
}
