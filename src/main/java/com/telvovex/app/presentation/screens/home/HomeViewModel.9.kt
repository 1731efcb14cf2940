package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.utils.BluetoothAccess
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.presentation.viewmodel.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.service.recorderManager

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    
    companion object {
        private const val TAG = "HomeViewModel"
    }

    private enum class DeviceHandshakeStep {
        Idle,
        WaitingFirmware,
        WaitingSn,
        Binding,
        Ready,
        Failed
    }

    private var connectionStartTime = 0L
    private var manualConnectInProgress = false
    private var pendingStartRecording = false
    
    private val deviceRepository: IDeviceRepository
    private val bluetoothAccess: BluetoothAccess = BluetoothAccess(application)
    
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Held as one instance so removeCallbacks can drop an earlier post. It starts only while
     * pendingStartRecording is still set, then clears the flag so a stale run does nothing.
     */
    private val startRecordAfterCancelRunnable = Runnable {
        if (pendingStartRecording) {
            recorderManager.startMeet()
            pendingStartRecording = false
        }
    }
    private var blePendingFiles: List<AudioFile> = emptyList()
    
    fun startScan() {
        if (!checkBluetoothAccess()) {
            return
        }
        // State is set before scanBle so either catch below can turn isScanning back off. Earlier
        // results and errors are cleared.
        _uiState.value = _uiState.value.copy(
            scannedDevices = emptyList(),
            isScanning = true,
            connectionState = ConnectionState.Disconnected,
            autoConnecting = false,
            errorMessage = null
        )
        try {
            recorderManager.scanBle()
        } catch (e: SecurityException) {
            Log.e(TAG, "蓝牙扫描权限不足: ${e.message}", e)
            _uiState.value = _uiState.value.copy(
                isScanning = false,
                errorMessage = "蓝牙权限尚未完全开启，请在系统设置的权限或其他权限中开启后重试"
            )
        } catch (e: Exception) {
            Log.e(TAG, "启动蓝牙扫描失败: ${e.message}", e)
            _uiState.value = _uiState.value.copy(
                isScanning = false,
                errorMessage = "启动蓝牙搜索失败，请确认手机蓝牙已打开后重试"
            )
        }
    }
    
    fun stopScan() {
        recorderManager.stopScan()
        _uiState.value = _uiState.value.copy(isScanning = false)
    }
    
    fun connectDevice(mac: String) {
        if (!checkBluetoothAccess()) {
            return
        }
        try {
            _uiState.value = _uiState.value.copy(
                isScanning = false,
                connectionState = ConnectionState.Connecting
            )
            // Scanning stops before connecting so the scan does not run alongside the connect
            // attempt.
            recorderManager.stopScan()
            manualConnectInProgress = true
            connectionStartTime = System.currentTimeMillis()
            Log.d(TAG, "开始连接设备 MAC=$mac")
            recorderManager.connectDevice(mac)
            startConnectionTimeoutTimer()
        } catch (e: SecurityException) {
            reportBluetoothUnavailable("蓝牙权限未开启，请点击连接设备重新授权")
        }
    }
    
    fun disconnectDevice() {
        val deviceId = _uiState.value.deviceInfo?.deviceId
        deviceId?.let {
            recorderManager.disconnect(it)
        }
        // The UI is cleared even when no deviceId exists to disconnect.
        _uiState.value = _uiState.value.copy(
            deviceInfo = null,
            connectionState = ConnectionState.Disconnected
        )
    }
    
    fun reconnect() {
        if (!checkBluetoothAccess()) {
            return
        }
        val deviceId = _uiState.value.deviceInfo?.deviceId
        deviceId?.let {
            try {
                Log.d(TAG, "手动重连设备 MAC=$it")
                manualConnectInProgress = true
                // Drops the existing link before connecting to the same MAC. Nothing happens when
                // no device is known.
                recorderManager.disconnect(it)
                recorderManager.connectDevice(it)
            } catch (e: SecurityException) {
                reportBluetoothUnavailable("蓝牙权限未开启，请点击连接设备重新授权")
            }
        }
    }
    
    fun checkConnectionOnForeground() {
        if (!checkBluetoothAccess()) {
            return
        }
        try {
            if (recorderManager.isBleConnected()) {
                // BLE reports connected while the UI does not, so only the UI state is corrected.
                val currentConnected = _uiState.value.connectionState is ConnectionState.Connected
                if (!currentConnected) {
                    val cachedName = _uiState.value.deviceInfo?.deviceName
                    val cachedMac = _uiState.value.deviceInfo?.deviceId
                    Log.d(TAG, "回前台检查: BLE 已连接但 UI 状态漂移，纠正为已连接")
                    viewModelScope.launch {
                        val pairedDevice = deviceRepository.getPairedDeviceSync()
                        // Access is rechecked after suspending, because permission or adapter
                        // state can change meanwhile.
                        if (!checkBluetoothAccess()) return@launch
                        // Cached UI values win over the stored pairing; with neither known, the
                        // MAC ends up empty.
                        val name = cachedName ?: pairedDevice?.deviceName ?: "设备"
                        val mac = cachedMac ?: pairedDevice?.deviceMac ?: ""
                        restoreConnectedUiState(name, mac)
                    }
                }
            } else if (!isConnectionAttemptInProgress()) {
                viewModelScope.launch {
                    try {
                        val paired = deviceRepository.getPairedDeviceSync()
                        val mac = paired?.deviceMac ?: return@launch
                        if (!checkBluetoothAccess()) return@launch
                        // The link may have come up during the suspension, so the UI is corrected
                        // instead of starting a second connect.
                        if (recorderManager.isBleConnected()) {
                            restoreConnectedUiState(paired.deviceName, mac)
                            return@launch
                        }
                        // Checked again after the suspending repository call, since another
                        // connect may have begun while it was suspended.
                        if (isConnectionAttemptInProgress()) return@launch
                        Log.d(TAG, "回前台检查: 设备未连接，自动重连 MAC=$mac")
                        _uiState.value = _uiState.value.copy(
                            connectionState = ConnectionState.Connecting,
                            autoConnecting = true
                        )
                        connectionStartTime = System.currentTimeMillis()
                        recorderManager.stopScan()
                        recorderManager.connectDevice(mac)
                        startConnectionTimeoutTimer()
                    } catch (e: SecurityException) {
                        reportBluetoothUnavailable("蓝牙权限未开启，请点击连接设备重新授权")
                    }
                }
            } else {
                Log.d(TAG, "回前台检查: 连接流程进行中，跳过")
            }
        } catch (e: SecurityException) {
            reportBluetoothUnavailable("蓝牙权限未开启，请点击连接设备重新授权")
        }
    }

    private fun checkBluetoothAccess(): Boolean {
        // A null issue means Bluetooth is usable. Otherwise its message is shown and the caller
        // must stop.
        val message = bluetoothAccess.issue() ?: return true
        reportBluetoothUnavailable(message)
        return false
    }

    /**
     * Resets to Disconnected and clears the manual flag so a later foreground check can
     * auto-reconnect.
     */
    private fun reportBluetoothUnavailable(message: String) {
        manualConnectInProgress = false
        _uiState.value = _uiState.value.copy(
            isScanning = false,
            connectionState = ConnectionState.Disconnected,
            autoConnecting = false,
            errorMessage = message
        )
    }

    /**
     * Any one of the three signals counts. connectDevice and reconnect set the manual flag, and
     * reportBluetoothUnavailable clears it.
     */
    private fun isConnectionAttemptInProgress(): Boolean {
        return _uiState.value.connectionState is ConnectionState.Connecting ||
            _uiState.value.autoConnecting ||
            manualConnectInProgress
    }

    private fun restoreConnectedUiState(deviceName: String, deviceMac: String) {
        _uiState.value = _uiState.value.copy(
            deviceInfo = DeviceInfo(
                deviceId = deviceMac,
                deviceName = deviceName,
                isConnected = true,
                backupDeviceMac = null
            ),
            connectionState = ConnectionState.Connected(deviceName),
            autoConnecting = false
        )
    }
    
    fun toggleRecording() {
        val isCurrentlyRecording = _uiState.value.isRecording
        if (isCurrentlyRecording) {
            stopRecording()
        } else {
            startRecording()
        }
    }
    
    private fun startRecording() {
        // 检查设备是否已连接
        val deviceInfo = _uiState.value.deviceInfo
        // Covers both a missing deviceInfo and a null deviceId.
        if (deviceInfo?.deviceId == null) {
            _uiState.value = _uiState.value.copy(errorMessage = "请先连接设备")
            return
        }

        // BLE 同步中或仍有待下载文件时，先取消同步，500ms 后再启动录音
        val isBleSyncing = _uiState.value.bleSyncState is BleSyncState.Syncing
        val hasBleTasks = blePendingFiles.isNotEmpty()
        // A running sync or queued files alone each force a cancel first, so recording never
        // starts while BLE downloads are still pending.
        if (isBleSyncing || hasBleTasks) {
            Log.d(
                TAG,
                "BLE 同步下载中点击录音：先取消同步，500ms 后启动录音"
            )
            cancelBleSync()
            pendingStartRecording = true
            // Removing before posting keeps at most one delayed start queued, so repeated taps
            // restart the 500 ms wait instead of starting the meeting twice.
            mainHandler.removeCallbacks(startRecordAfterCancelRunnable)
            mainHandler.postDelayed(startRecordAfterCancelRunnable, 500)
        } else {
            recorderManager.startMeet()
        }
    }
    
    private fun stopRecording() {
        recorderManager.stopMeet()
    }
    
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
    
}
