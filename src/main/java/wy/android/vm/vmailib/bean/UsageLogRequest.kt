/*
 * Request body describing one usage session of a device.
 */
package wy.android.vm.vmailib.bean

data class UsageLogRequest(
    var usageMinutes: Int, // 使用时间
    var usageTime: String, // 使用开始时间
    var deviceId: String,   // 设备唯一编码
)
