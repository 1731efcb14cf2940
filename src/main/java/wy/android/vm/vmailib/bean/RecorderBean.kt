/*
 * Device record. As a data class, its equality, hashing and copy use only deviceMac, and the
 * duration counters are read-only from outside the class.
 */
package wy.android.vm.vmailib.bean

data class RecorderBean(
    var deviceMac: String
){
    val deviceId: String = ""
    val deviceName: String = ""
    val status: String = ""
    val ignoreVersion: String = ""
    val createTime: String = ""
    val updateTime: String = ""
    val remark: String = ""
    val createByName: String = ""
    val updateByName: String = ""
    var availableDuration = 0
        private set
    var remainingDuration = 0
        private set
    var usedDuration= 0
        private set
}
