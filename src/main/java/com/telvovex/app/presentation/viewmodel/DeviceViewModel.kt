/*
 * Keeps the device-pairing screen's state in one flow and fills it from two sources: the
 * repository's paired-device and device-info flows, and scan and connect events from the device
 * library's recorderManager. Public calls start or stop a scan and begin a connection, but the
 * connection's result arrives later through connectListener rather than from the call itself. Both
 * listeners are registered in init and removed in onCleared, so the two places must stay in step.
 * Parameter updates go only to the repository and reach the state only if its flows emit them.
 */
package com.telvovex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.presentation.screens.device.DiscoveredDevice
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.ScanMessage
import wy.android.vm.vmailib.service.recorderManager

/**
 * 设备配对 ViewModel
 * 管理设备扫描、连接、断开与设备参数更新
 */
@HiltViewModel
class DeviceViewModel @Inject constructor(
    private val deviceRepository: IDeviceRepository
) : ViewModel() {

    /**
     * Only this class writes the state, always through update, so each change is a copy of the
     * whole DeviceUiState.
     */
    private val _uiState = MutableStateFlow(DeviceUiState())
    val uiState: StateFlow<DeviceUiState> = _uiState.asStateFlow()

    /**
     * 设备库的扫描事件：扫描到的设备按 MAC 去重放入 foundDevices，扫描结束时清除 isScanning。
     */
    private val scanListener = EventListener<VMPenEventType> { event ->
        if (event !is ScanMessage) return@EventListener
        when (event.scanType) {
            ScanMessage.SCAN_TYPE_SCANNING -> {
                val device = event.mDevice ?: return@EventListener
                // A device without a name is listed with an empty name rather than dropped.
                val found = DiscoveredDevice(device.name ?: "", device.address, event.mRssi)
                // Deduplication is by address. If AA:BB is seen at -70 and then at -60, the list
                // keeps one entry, moved to the end with -60.
                _uiState.update { state ->
                    state.copy(foundDevices = state.foundDevices.filter { it.address != found.address } + found)
                }
            }
            // This is the only path that clears isScanning when a scan ends on its own.
            ScanMessage.SCAN_TYPE_FINISHED -> _uiState.update { it.copy(isScanning = false) }
            else -> Unit
        }
    }

    /**
     * 设备库的连接事件：连接中的设备连上后为 Connected，连接失败时回到 Disconnected。
     */
    private val connectListener = EventListener<VMPenEventType> { event ->
        if (event !is BleConnectStatusMessage || _uiState.value.connectionState != ConnectionState.Connecting) return@EventListener
        // Events arriving in any state other than Connecting are ignored by the guard above. This
        // keeps stray connect events from changing the state.
        when (event.state) {
            BleState.ConnectSuccess -> _uiState.update { state ->
                val name = state.foundDevices.firstOrNull { it.address == event.mac }?.name ?: "TelvoVex_${event.mac}"
                state.copy(connectionState = ConnectionState.Connected(name))
            }
            BleState.ConnectFailure -> _uiState.update {
                it.copy(connectionState = ConnectionState.Disconnected, error = "连接失败")
            }
            else -> Unit
        }
    }

    /**
     * observeDeviceData starts its collectors first. The listeners are then registered with the
     * shared recorderManager for the life of this ViewModel.
     */
    init {
        observeDeviceData()
        recorderManager.addEventListener(VMPenEventType.ScanBleEvent, scanListener)
        recorderManager.addEventListener(VMPenEventType.ConnectStatusEvent, connectListener)
    }

    /**
     * Removing both listeners stops recorderManager from calling back into a cleared ViewModel.
     */
    override fun onCleared() {
        recorderManager.removeEventListener(scanListener)
        recorderManager.removeEventListener(connectListener)
    }

    private fun observeDeviceData() {
        // 观察已配对设备
        viewModelScope.launch {
            // Each emission replaces connectedDevice, including with whatever empty value the
            // repository emits.
            deviceRepository.getPairedDevice().collect { device ->
                _uiState.update { state ->
                    state.copy(connectedDevice = device)
                }
            }
        }

        // 观察设备信息
        viewModelScope.launch {
            deviceRepository.getDeviceInfo().collect { info ->
                _uiState.update { state ->
                    state.copy(deviceInfo = info)
                }
            }
        }
    }

    /**
     * 开始扫描设备
     */
    fun startScan() {
        // Starting a scan drops any earlier error and the devices found before.
        _uiState.update { it.copy(isScanning = true, foundDevices = emptyList(), error = null) }
        // isScanning is set before the scan starts, so a quick FINISHED event can still clear it
        // afterwards.
        recorderManager.scanBle()
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        // The state is cleared at once rather than waiting for a FINISHED event.
        recorderManager.stopScan()
        _uiState.update { it.copy(isScanning = false) }
    }

    /**
     * 连接到设备
     */
    fun connectToDevice(macAddress: String) {
        viewModelScope.launch {
            // Connecting must be set before connectDevice runs, because connectListener drops
            // events in every other state.
            _uiState.update { it.copy(connectionState = ConnectionState.Connecting) }

            try {
                // 停止扫描后由设备库连接；连上与否由 connectListener 收到的连接事件决定
                recorderManager.stopScan()
                recorderManager.connectDevice(macAddress)
                _uiState.update { it.copy(isScanning = false) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        connectionState = ConnectionState.Disconnected,
                        error = e.message ?: "连接失败"
                    )
                }
            }
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        viewModelScope.launch {
            try {
                // A failing disconnect is swallowed, so the state below is reset in every case.
                deviceRepository.disconnect()
            } catch (e: Exception) {
                // 忽略断开连接错误
            }
            _uiState.update {
                it.copy(
                    connectedDevice = null,
                    connectionState = ConnectionState.Disconnected
                )
            }
        }
    }

    /**
     * 自动重连
     */
    fun autoReconnect() {
        viewModelScope.launch {
            // With no paired device the name is empty. This method changes only the state and
            // makes no call to the library or repository.
            val deviceName = _uiState.value.connectedDevice?.deviceName ?: ""
            _uiState.update { it.copy(connectionState = ConnectionState.AutoReconnecting(deviceName)) }
        }
    }

    /**
     * 更新电池电量
     */
    fun updateBatteryLevel(level: Int) {
        viewModelScope.launch {
            // The level is passed on unchecked. Any change shows in deviceInfo only when
            // getDeviceInfo emits it.
            deviceRepository.updateBatteryLevel(level)
        }
    }

    /**
     * 更新降噪等级
     */
    fun updateNoiseReductionLevel(level: Int) {
        viewModelScope.launch {
            deviceRepository.updateNoiseReductionLevel(level)
        }
    }

    /**
     * 更新增益等级
     */
    fun updateGainLevel(level: Int) {
        viewModelScope.launch {
            deviceRepository.updateGainLevel(level)
        }
    }

    /**
     * 清除错误
     */
    fun clearError() {
        // This clears only the error and leaves the scan and connection state as they are.
        _uiState.update { it.copy(error = null) }
    }
}
