package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.PairedDevice
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.presentation.viewmodel.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.service.recorderManager

class HomeViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val deviceRepository: IDeviceRepository
    private val backendApiClient: BackendApiClient

    private val _uiState = MutableStateFlow(HomeUiState())

    private val mainHandler = Handler(Looper.getMainLooper())

    private var deviceBindInProgress = false
    private var deviceHandshakeStep = DeviceHandshakeStep.Idle
    private var postBindCommandsSent = false
    private var handshakeSn: String? = null
    private var handshakeCpuId: String? = null
    private var pendingStartRecording = false
    private val firmwareTimeoutRunnable: Runnable
    private val snTimeoutRunnable: Runnable

    private val identityFailRunnable: Runnable
    private val recordStateFallbackRunnable: Runnable

    private val startRecordAfterCancelRunnable: Runnable

    private enum class DeviceHandshakeStep {
        Idle,
        WaitingFirmware,
        WaitingSn,
        Binding,
        Ready,
        Failed;
    }

    companion object

    private fun tryFinalizeIdentity() {
        // Only acts while waiting for the SN; any other step, including Failed after a disconnect,
        // ignores late calls.
        if (deviceHandshakeStep != DeviceHandshakeStep.WaitingSn) return
        // Keeps repeated calls, such as SN and cpuId arriving separately, from starting a second
        // bind or rerunning post-bind setup.
        if (deviceBindInProgress || postBindCommandsSent) return
        // Binding waits for the SN; cpuId may still be null and is passed through as is.
        val sn = handshakeSn ?: return
        val cpuId = handshakeCpuId
        val currentInfo = _uiState.value.deviceInfo ?: return

        // SN 为空时停止后续命令
        val isBlankSn = sn.isBlank()
        if (isBlankSn) {
            Log.w("HomeViewModel", "设备SN为空，停止发送连接后的后续命令")
            failDeviceHandshake("设备固件版本过旧，请升级到最新固件版本后重新连接")
            return
        }

        // Both flags are set before the coroutine suspends, so a call made during the bind returns
        // at the guard above.
        deviceBindInProgress = true
        deviceHandshakeStep = DeviceHandshakeStep.Binding

        val updatedInfo = currentInfo.copy(
            deviceSn = sn,
            cpuId = cpuId,
        )
        _uiState.value = _uiState.value.copy(deviceInfo = updatedInfo)

        Log.d("HomeViewModel", "开始绑定设备: sn=$sn, cpuId=$cpuId, mac=${updatedInfo.deviceId}, name=${updatedInfo.deviceName}")
        viewModelScope.launch {
            // 未登录时不调用绑定接口
            val session = backendApiClient.currentSession()
            if (session == null) {
                Log.w("HomeViewModel", "用户未登录，设备未绑定，停止发送连接后的后续命令")
                // Cleared before failing so the in-progress flag does not stay set after this
                // exit.
                deviceBindInProgress = false
                failDeviceHandshake("请先登录后再连接设备")
                return@launch
            }

            // 绑定前先持久化设备标识（sn/cpuId）
            deviceRepository.updateDeviceIdentity(sn, cpuId)

            runCatching {
                // 补齐型号与固件版本，MAC 为空时置为 null
                val bindInfo = updatedInfo.copy(
                    deviceModel = "RC-01",
                    firmwareVersion = "1.0",
                    macAddress = updatedInfo.deviceId.ifBlank { null },
                )
                deviceRepository.bindDevice(bindInfo)
            }.onSuccess { result ->
                Log.d("HomeViewModel", "绑定设备成功: sn=$sn, cpuId=$cpuId，保存配对记录并继续读取电量并检查新文件")
                deviceBindInProgress = false
                deviceHandshakeStep = DeviceHandshakeStep.Ready
                // 同步后台下发的充电功能开关
                _uiState.value = _uiState.value.copy(chargeEnabled = result.chargeEnabled)
                Log.d("HomeViewModel", "后台充电功能状态(chargeEnabled): ${result.chargeEnabled}（true=开通，false/null=未开通或旧后台）")

                // 保存设备配对记录
                val pairedDevice = PairedDevice(
                    updatedInfo.deviceName,
                    updatedInfo.deviceId,
                    null,
                    System.currentTimeMillis(),
                )
                deviceRepository.savePairedDevice(pairedDevice)
                // 绑定成功后发送连接后的后续命令
                sendPostBindCommands()
            }.onFailure { e ->
                deviceBindInProgress = false
                Log.w("HomeViewModel", "绑定设备失败: ${e.message}")
                // 设备被其他用户绑定：断开连接并提示
                if (e.message?.contains("设备已被其他用户绑定") == true) {
                    // Only this server message leads to a full disconnect; any other error keeps
                    // the generic network hint.
                    disconnectAfterBindFailure(updatedInfo.deviceId, "设备SN：$sn 已被其他用户绑定")
                } else {
                    failDeviceHandshake("设备绑定失败，请检查网络后重试")
                }
            }
        }
    }

    /**
     * 收到与当前SN不同的真实SN时，用真实SN重新绑定并更新设备标识；失败时仅记录日志。
     */
    private fun handleLateRealSn(realSn: String) {
        val currentInfo = _uiState.value.deviceInfo ?: return
        // Skips a blank SN or one equal to the current SN, so repeating the same SN never rebinds.
        if (realSn.isBlank() || realSn == currentInfo.deviceSn) return
        // cpuId 缺失时从当前 UI 状态兜底获取
        val realCpuId = handshakeCpuId ?: currentInfo.cpuId
        // Without a cpuId from the handshake or the UI state, no rebind is tried.
        if (realCpuId == null) return
        Log.d("HomeViewModel", "收到迟到真SN（不应再触发迁移，仅日志）: realSn=$realSn, currentSn=${currentInfo.deviceSn}")
        // Leaves the handshake step and flags untouched; a failure here is only logged.
        viewModelScope.launch {
            runCatching {
                val bindInfo = currentInfo.copy(
                    deviceSn = realSn,
                    cpuId = realCpuId,
                    deviceModel = "RC-01",
                    firmwareVersion = "1.0",
                    macAddress = currentInfo.deviceId.ifBlank { null },
                )
                deviceRepository.bindDevice(bindInfo)
            }.onSuccess { result ->
                Log.d("HomeViewModel", "迟到真SN迁移成功: sn=$realSn, chargeEnabled=${result.chargeEnabled}")
                _uiState.value = _uiState.value.copy(deviceInfo = currentInfo.copy(deviceSn = realSn, cpuId = realCpuId), chargeEnabled = result.chargeEnabled)
                // 持久化新的 SN 与 cpuId
                deviceRepository.updateDeviceIdentity(realSn, realCpuId)
            }.onFailure { e ->
                Log.w("HomeViewModel", "迟到真SN迁移失败(忽略): ${e.message}")
            }
        }
    }

    private fun disconnectAfterBindFailure(deviceMac: String, message: String) {
        // 清理握手相关的超时回调
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(snTimeoutRunnable)
        mainHandler.removeCallbacks(identityFailRunnable)
        mainHandler.removeCallbacks(recordStateFallbackRunnable)
        mainHandler.removeCallbacks(startRecordAfterCancelRunnable)
        pendingStartRecording = false
        // A blank MAC skips the device disconnect, but the state below is still reset.
        if (deviceMac.isNotBlank()) {
            recorderManager.disconnect(deviceMac)
        }
        deviceBindInProgress = false
        postBindCommandsSent = false
        // Failed makes tryFinalizeIdentity ignore any later SN from this connection.
        deviceHandshakeStep = DeviceHandshakeStep.Failed
        stopDurationCounter()
        _uiState.value = _uiState.value.copy(
            deviceInfo = null,
            connectionState = ConnectionState.Disconnected,
            isRecording = false,
            isPaused = false,
            recordingDuration = 0,
            deviceRecordStateEnabled = false,
            message = message,
            bleSyncState = BleSyncState.Idle,
        )
    }
}
