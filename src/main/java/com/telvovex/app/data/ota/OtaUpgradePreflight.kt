/*
 * Runs the checks before a firmware upgrade as a one-way state machine. start asks for the battery
 * level. A level of at least 15 then asks for the file sync status, and no unsynced files leads to
 * proceed. Either failed check ends in BLOCKED with its message. Each callback acts only in the
 * stage it expects, so late or repeated answers do nothing.
 */
package com.telvovex.app.data.ota

class OtaUpgradePreflight(private val actions: Actions) {
    interface Actions {
        fun requestBatteryLevel()
        fun requestFileSyncStatus()
        fun proceed()
        fun block(message: String)
    }

    companion object {
        const val MIN_BATTERY_LEVEL: Int = 15
        const val LOW_BATTERY_MESSAGE: String = "设备电量低于15%，请先充电后再升级"
        const val UNSYNCED_FILES_MESSAGE: String = "设备中有未同步录音，请先同步设备中的录音文件后再升级"
    }

    private var stage = OtaPreflightStage.IDLE

    fun getStage(): OtaPreflightStage = stage

    fun start() {
        // Nothing here sets stage back to IDLE, so a second start on the same instance is ignored.
        if (stage != OtaPreflightStage.IDLE) return
        stage = OtaPreflightStage.WAITING_FOR_BATTERY_LEVEL
        actions.requestBatteryLevel()
    }

    fun onBatteryLevel(batteryLevel: Int) {
        if (stage != OtaPreflightStage.WAITING_FOR_BATTERY_LEVEL) return
        // A level of 14 blocks the upgrade, while 15 moves on to the sync check.
        if (batteryLevel < MIN_BATTERY_LEVEL) {
            stage = OtaPreflightStage.BLOCKED
            actions.block(LOW_BATTERY_MESSAGE)
            return
        }
        stage = OtaPreflightStage.WAITING_FOR_FILE_SYNC_STATUS
        actions.requestFileSyncStatus()
    }

    fun onFileSyncStatus(hasUnsynchronizedFiles: Boolean) {
        if (stage != OtaPreflightStage.WAITING_FOR_FILE_SYNC_STATUS) return
        if (hasUnsynchronizedFiles) {
            stage = OtaPreflightStage.BLOCKED
            actions.block(UNSYNCED_FILES_MESSAGE)
            return
        }
        stage = OtaPreflightStage.READY
        actions.proceed()
    }
}
