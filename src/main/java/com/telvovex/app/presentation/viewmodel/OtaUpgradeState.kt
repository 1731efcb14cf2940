/*
 * Models each stage of a firmware upgrade as one sealed state, so a `when` expression over
 * OtaUpgradeState must handle every case. States with progress carry Int values, the Wi-Fi and FTP
 * states carry connection details as strings, and Error records which OtaPhase failed.
 */
package com.telvovex.app.presentation.viewmodel

import com.telvovex.app.data.ota.OtaUpdateItem

sealed class OtaUpgradeState {

    data object Checking : OtaUpgradeState()

    data class UpdateAvailable(val items: List<OtaUpdateItem>) : OtaUpgradeState()

    data object Idle : OtaUpgradeState()

    /**
     * phase tells which stage produced errorMsg, since one Error type serves the whole flow.
     */
    data class Error(val errorMsg: String, val phase: OtaPhase) : OtaUpgradeState()

    data class FTPConfirming(
        val address: String,
        val port: String,
        val account: String
    ) : OtaUpgradeState()

    data object WiFiStarting : OtaUpgradeState()

    data class ConnectingWiFi(val ssid: String) : OtaUpgradeState()

    data class WiFiReady(
        val ssid: String,
        val password: String,
        val isSavedInfo: Boolean = false
    ) : OtaUpgradeState()

    data class UploadingFirmware(val progress: Int) : OtaUpgradeState()

    data object SendingUpgradeCommand : OtaUpgradeState()

    /**
     * Unlike UploadingFirmware, this stage reports packet counters next to its progress value.
     */
    data class Upgrading(val progress: Int, val curPacket: Int, val totalPacket: Int) : OtaUpgradeState()

    data object ClosingWiFi : OtaUpgradeState()

    data object UpgradeSuccess : OtaUpgradeState()

    data class Downloading(val progress: Int) : OtaUpgradeState()

    data object DownloadComplete : OtaUpgradeState()
}
