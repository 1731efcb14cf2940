package com.telvovex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.domain.repository.IDeviceRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 设备配对 ViewModel
 * 管理设备扫描、连接、断开与设备参数更新
 */
class DeviceViewModel @Inject constructor(
    private val deviceRepository: IDeviceRepository
) : ViewModel() {

    /**
     * Every change goes through update {} so the two collectors and the user actions can't
     * overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(DeviceUiState())
    val uiState: StateFlow<DeviceUiState> = _uiState.asStateFlow()

    init {
        observeDeviceData()
    }

    /**
     * Each flow gets its own coroutine because collect suspends until the flow ends, so a second
     * collect in the same block would never start. Both stop when viewModelScope is cleared.
     */
    private fun observeDeviceData() {
        // 观察已配对设备
        viewModelScope.launch {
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
        // Starting a scan drops any earlier error.
        _uiState.update { it.copy(isScanning = true, error = null) }
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        _uiState.update { it.copy(isScanning = false) }
    }

    /**
     * 连接到设备
     */
    fun connectToDevice(macAddress: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(connectionState = ConnectionState.Connecting) }

            try {
                // 目前使用模拟连接
                _uiState.update {
                    // The device name is the prefix plus the raw address, e.g. macAddress "X1"
                    // gives "TelvoVex_X1".
                    it.copy(
                        isScanning = false,
                        connectionState = ConnectionState.Connected("TelvoVex_$macAddress")
                    )
                }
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
        // Local state is reset even when the repository disconnect throws, and no error is shown
        // for that failure.
        viewModelScope.launch {
            try {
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
            // With no paired device the reconnect state carries an empty name.
            val deviceName = _uiState.value.connectedDevice?.deviceName ?: ""
            _uiState.update { it.copy(connectionState = ConnectionState.AutoReconnecting(deviceName)) }
        }
    }

    /**
     * 更新电池电量
     */
    fun updateBatteryLevel(level: Int) {
        // Level is passed on unchecked, and the result only shows up through the observed flows.
        viewModelScope.launch {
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
        _uiState.update { it.copy(error = null) }
    }
}
