/*
 * Runs a device firmware upgrade as a state machine once files are uploaded. It turns the device
 * WiFi off, sends the main and/or secondary firmware command, and waits for the device to
 * disconnect and reboot. Then it rescans by name and reconnects before the next firmware or
 * completion. The caller feeds events into the on* methods, and the flow answers through Actions.
 * Most handlers ignore events that do not fit the current stage. The stage and the MACs that
 * accepted the command or were found by scanning link these events.
 */
package com.telvovex.app.data.ota

class OtaUpgradeFlow(
    private val targetDeviceName: String,
    private val shouldUpgradeMain: Boolean,
    private val shouldUpgradeSecondary: Boolean,
    private val actions: Actions,
) {
    var stage: OtaFlowStage = OtaFlowStage.IDLE
        private set

    /**
     * Number of selected firmwares, 0 to 2; it is the total passed to reportProgress.
     */
    private val totalFirmwareCount = listOf(shouldUpgradeMain, shouldUpgradeSecondary).count { it }
    /**
     * Set when a command is accepted; disconnects from any other MAC are ignored.
     */
    private var commandDeviceMac: String? = null
    /**
     * Set by a matching scan hit; connect results for other MACs are ignored.
     */
    private var discoveredDeviceMac: String? = null
    private var scanAttempt = 0
    /**
     * A disconnect seen while still sending, kept so it can be replayed once the command is
     * accepted.
     */
    private var earlyDisconnectedDeviceMac: String? = null

    /**
     * Work the flow asks the host to do; results come back through the on* methods.
     */
    interface Actions {
        fun requestWifiOff()
        fun onWifiClosed()
        fun sendFirmware(firmware: OtaFirmware)
        fun reportProgress(completed: Int, total: Int)
        fun scheduleRebootWait(delayMillis: Long)
        fun startScan(durationMillis: Long)
        fun stopScan()
        fun connect(deviceMac: String)
        fun complete()
        fun fail(message: String)
    }

    fun onFilesUploaded() {
        if (stage != OtaFlowStage.IDLE) return
        // With nothing selected the flow completes at once, without touching WiFi.
        if (totalFirmwareCount == 0) {
            complete()
            return
        }
        stage = OtaFlowStage.WAITING_WIFI_OFF
        actions.requestWifiOff()
    }

    fun onWifiSwitchResult(success: Boolean) {
        if (stage != OtaFlowStage.WAITING_WIFI_OFF) return
        if (!success) {
            fail("关闭设备 WiFi 热点失败")
            return
        }
        actions.onWifiClosed()
        // Drops any stale disconnect before the first send.
        earlyDisconnectedDeviceMac = null
        sendFirstFirmware()
    }

    private fun sendFirstFirmware() {
        if (shouldUpgradeMain) {
            stage = OtaFlowStage.SENDING_MAIN
            actions.sendFirmware(OtaFirmware.MAIN)
        } else {
            stage = OtaFlowStage.SENDING_SECONDARY
            actions.sendFirmware(OtaFirmware.SECONDARY)
        }
    }

    /**
     * Returns the firmware whose command was accepted, or null outside a sending stage. With both
     * selected, main reports 1/2 and secondary 2/2; with one selected, it reports 1/1.
     */
    fun onUpgradeCommandAccepted(deviceMac: String): OtaFirmware? = when (stage) {
        OtaFlowStage.SENDING_MAIN -> {
            commandDeviceMac = deviceMac
            actions.reportProgress(1, totalFirmwareCount)
            stage = OtaFlowStage.WAITING_MAIN_DISCONNECT
            handleEarlyDisconnect(deviceMac)
            OtaFirmware.MAIN
        }
        OtaFlowStage.SENDING_SECONDARY -> {
            commandDeviceMac = deviceMac
            actions.reportProgress(totalFirmwareCount, totalFirmwareCount)
            stage = OtaFlowStage.WAITING_SECONDARY_DISCONNECT
            handleEarlyDisconnect(deviceMac)
            OtaFirmware.SECONDARY
        }
        else -> null
    }

    // Replays a disconnect that arrived before the upgrade command was acknowledged.
    private fun handleEarlyDisconnect(deviceMac: String) {
        val shouldTransition = earlyDisconnectedDeviceMac == deviceMac
        // Cleared in every case, so a disconnect from another MAC is never replayed later.
        earlyDisconnectedDeviceMac = null
        if (shouldTransition) onDisconnected(deviceMac)
    }

    fun onUpgradeCommandRejected(message: String) {
        if (stage == OtaFlowStage.SENDING_MAIN || stage == OtaFlowStage.SENDING_SECONDARY) {
            fail(message)
        }
    }

    fun onDisconnected(deviceMac: String) {
        // The command MAC is not known yet while sending, so the disconnect is stored rather than
        // matched.
        if (stage == OtaFlowStage.SENDING_MAIN || stage == OtaFlowStage.SENDING_SECONDARY) {
            earlyDisconnectedDeviceMac = deviceMac
            return
        }
        if (deviceMac != commandDeviceMac) return
        when (stage) {
            OtaFlowStage.WAITING_MAIN_DISCONNECT -> {
                stage = OtaFlowStage.WAITING_MAIN_REBOOT
                actions.scheduleRebootWait(REBOOT_DELAY_MILLIS)
            }
            OtaFlowStage.WAITING_SECONDARY_DISCONNECT -> {
                stage = OtaFlowStage.WAITING_SECONDARY_REBOOT
                actions.scheduleRebootWait(REBOOT_DELAY_MILLIS)
            }
            else -> Unit
        }
    }

    fun onRebootDelayElapsed() {
        when (stage) {
            OtaFlowStage.WAITING_MAIN_REBOOT -> startScanning(OtaFlowStage.SCANNING_AFTER_MAIN)
            OtaFlowStage.WAITING_SECONDARY_REBOOT -> startScanning(OtaFlowStage.SCANNING_AFTER_SECONDARY)
            else -> Unit
        }
    }

    private fun startScanning(scanningStage: OtaFlowStage) {
        // The counter restarts at 1 after each reboot wait, giving each reboot its own scan
        // attempts.
        scanAttempt = 1
        stage = scanningStage
        actions.startScan(SCAN_DURATION_MILLIS)
    }

    fun onDeviceDiscovered(deviceName: String, deviceMac: String) {
        // The name must match exactly; the scan stops before connecting.
        if (!isScanning() || deviceName != targetDeviceName) return
        discoveredDeviceMac = deviceMac
        actions.stopScan()
        stage = when (stage) {
            OtaFlowStage.SCANNING_AFTER_MAIN -> OtaFlowStage.CONNECTING_AFTER_MAIN
            OtaFlowStage.SCANNING_AFTER_SECONDARY -> OtaFlowStage.CONNECTING_AFTER_SECONDARY
            else -> return
        }
        actions.connect(deviceMac)
    }

    fun onScanFinished() {
        if (!isScanning()) return
        // Attempt 1 ends and one more 20 s scan starts; if attempt 2 ends with no match, the flow
        // fails.
        if (scanAttempt < MAX_SCAN_ATTEMPTS) {
            scanAttempt++
            actions.startScan(SCAN_DURATION_MILLIS)
            return
        }
        fail("设备升级重启后两轮扫描均未发现目标设备")
    }

    fun onConnected(deviceMac: String) {
        if (deviceMac != discoveredDeviceMac) return
        when (stage) {
            OtaFlowStage.SENDING_SECONDARY -> {
                earlyDisconnectedDeviceMac = null
                actions.sendFirmware(OtaFirmware.SECONDARY)
            }
            OtaFlowStage.CONNECTING_AFTER_MAIN -> {
                earlyDisconnectedDeviceMac = null
                // After main, the flow goes on to secondary if it is selected; otherwise it
                // finishes here.
                if (shouldUpgradeSecondary) {
                    stage = OtaFlowStage.SENDING_SECONDARY
                    actions.sendFirmware(OtaFirmware.SECONDARY)
                } else {
                    stage = OtaFlowStage.COMPLETED
                    actions.complete()
                }
            }
            OtaFlowStage.CONNECTING_AFTER_SECONDARY -> {
                stage = OtaFlowStage.COMPLETED
                actions.complete()
            }
            else -> Unit
        }
    }

    fun onConnectionFailed(deviceMac: String) {
        // Only a failed reconnect to the device found by scanning ends the flow.
        if ((stage == OtaFlowStage.CONNECTING_AFTER_MAIN || stage == OtaFlowStage.CONNECTING_AFTER_SECONDARY) &&
            deviceMac == discoveredDeviceMac
        ) {
            fail("设备升级重启后蓝牙重连失败")
        }
    }

    private fun isScanning(): Boolean = stage == OtaFlowStage.SCANNING_AFTER_MAIN || stage == OtaFlowStage.SCANNING_AFTER_SECONDARY

    private fun complete() {
        // Once a run is completed or failed, later calls to this helper or fail do nothing.
        if (stage == OtaFlowStage.COMPLETED || stage == OtaFlowStage.FAILED) return
        stage = OtaFlowStage.COMPLETED
        actions.complete()
    }

    private fun fail(message: String) {
        if (stage == OtaFlowStage.COMPLETED || stage == OtaFlowStage.FAILED) return
        stage = OtaFlowStage.FAILED
        actions.fail(message)
    }

    companion object {
        /**
         * The flow waits 50 s after the disconnect before the first 20 s scan. The setting
         * [REBOOT_DELAY_PROPERTY] (a system property, in milliseconds) gives another wait, e.g. for
         * a card that reboots faster; it is read on each use.
         */
        const val REBOOT_DELAY_PROPERTY = "telvovex.ota.reboot.ms"
        /**
         * A missing or non-numeric value falls back to 50 000 ms; for example, "30000" gives a 30
         * s wait.
         */
        val REBOOT_DELAY_MILLIS: Long get() = System.getProperty(REBOOT_DELAY_PROPERTY)?.toLongOrNull() ?: 50_000L
        const val SCAN_DURATION_MILLIS: Long = 20_000L
        private const val MAX_SCAN_ATTEMPTS = 2
    }
}
