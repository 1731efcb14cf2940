package com.telvovex.app.presentation.screens.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.domain.repository.IDeviceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 我的设备：账号下绑定的设备列表、单台设备详情与解绑，数据来自后台。
 */
@HiltViewModel
class DeviceManageViewModel @Inject constructor(
    private val deviceRepository: IDeviceRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(DeviceManageUiState())
    val uiState: StateFlow<DeviceManageUiState> = _uiState.asStateFlow()

    /**
     * 加载账号下绑定的设备列表
     */
    fun loadDevices() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val devices = deviceRepository.getMyDevices()
                _uiState.update { it.copy(devices = devices, isLoading = false) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    /**
     * 加载一台设备的详情，结果放入 selectedDevice；失败时 selectedDevice 为空。
     */
    fun loadDeviceDetail(deviceSn: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, selectedDevice = null, unbindSuccess = false, error = null) }
            try {
                val device = deviceRepository.getDeviceDetail(deviceSn)
                _uiState.update { it.copy(selectedDevice = device, isLoading = false) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    /**
     * 解绑设备；成功后从列表中移除并置 unbindSuccess。
     */
    fun unbindDevice(deviceSn: String, cpuId: String?) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                deviceRepository.unbindDevice(deviceSn, cpuId)
                _uiState.update { state ->
                    state.copy(
                        devices = state.devices.filter { it.deviceSn != deviceSn },
                        isLoading = false,
                        unbindSuccess = true
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = "解绑失败，请检查网络后重试") }
            }
        }
    }

    /**
     * 清除错误
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
}
