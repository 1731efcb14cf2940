package com.telvovex.app.domain.repository

/**
 * Outcome of setDischarge; only SUCCESS means the device confirmed the change.
 */
enum class DischargeResult {
    /** 设备已确认 */
    SUCCESS,
    /** 设备返回错误 */
    DEVICE_ERROR,
    /** 超时未收到确认 */
    TIMEOUT,
    /** 未发送指令 */
    NOT_SENT,
    /** 未连接 */
    NOT_CONNECTED
}
