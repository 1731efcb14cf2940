package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.utils.TransferWakeLock
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.presentation.viewmodel.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.DeviceSNMessage
import wy.android.vm.vmailib.message.ElectricMessage
import wy.android.vm.vmailib.service.recorderManager

class HomeViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(HomeUiState())

    // 设备握手状态
    private var deviceHandshakeStep: DeviceHandshakeStep = DeviceHandshakeStep.Idle
    private var handshakeDeviceMac: String = ""
    private var handshakeCpuId: String? = null
    private var handshakeSn: String? = null
    private var deviceBindInProgress: Boolean = false
    private var postBindCommandsSent: Boolean = false
    private var pendingStartRecording: Boolean = false

    // 握手超时与重试参数
    private companion object {
        const val SN_TIMEOUT_MS = 3000L
        const val RECORD_STATE_FALLBACK_MS = 3000L
        const val IDENTITY_MAX_RETRY = 2

    }
    private val bleTransferWakeLock = TransferWakeLock(application)
    private var bleSyncCancelled: Boolean = false
    private var blePendingFiles: MutableList<AudioFile> = mutableListOf()
    private var bleFileListExpected: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var bleFailedCount: Int = 0
    private var manualConnectInProgress: Boolean = false
    /** SN / 录音状态补读的连续补读计数 */
    private var snReadRetryCount: Int = 0
    /**
     * SN/CpuID 验证是否已经过超时窗口。
     * 由 snTimeoutRunnable 在 SN 重试均失败时设为 true。
     * identityFailRunnable 触发时检查此标志：若未 true 说明 SN 尚未超时，
     * 跳过失败更新、等 snTimeoutRunnable 先触发。
     */
    private var snWindowExpired: Boolean = false

    /**
     * A firmware timeout returns to Idle, not Failed, and sets no error message.
     */
    private val firmwareTimeoutRunnable = Runnable {
        if (deviceHandshakeStep == DeviceHandshakeStep.WaitingFirmware) {
            // 未收到固件版本回调：清理握手相关状态并断开连接
            deviceBindInProgress = false
            postBindCommandsSent = false
            snReadRetryCount = 0
            deviceHandshakeStep = DeviceHandshakeStep.Idle
            handshakeDeviceMac = ""
            handshakeCpuId = null
            handshakeSn = null
            mainHandler.removeCallbacks(recordStateFallbackRunnable)
            recorderManager.disconnect()
        }
    }
    private val snTimeoutRunnable = object : Runnable {
        override fun run() {
            // With SN_TIMEOUT_MS = 3000 and IDENTITY_MAX_RETRY = 2, reads go out at 0, 3000 and
            // 6000 ms, and the window expires at 9000 ms if no 0x18 reply arrives.
            if (deviceHandshakeStep == DeviceHandshakeStep.WaitingSn && snReadRetryCount < IDENTITY_MAX_RETRY) {
                val retryNum = snReadRetryCount + 1
                Log.w("HomeViewModel", "设备 SN 同步响应超时，自动重试第 $retryNum/$IDENTITY_MAX_RETRY 次")
                snReadRetryCount = retryNum
                recorderManager.readDeviceSN()
                recorderManager.readDeviceSN18()
                mainHandler.postDelayed(this, SN_TIMEOUT_MS)
            } else if (deviceHandshakeStep == DeviceHandshakeStep.WaitingSn) {
                // Only this branch sets snWindowExpired; identityFailRunnable does nothing until
                // it is true.
                snWindowExpired = true
                snReadRetryCount = 0
                Log.w("HomeViewModel", "设备 SN 同步重试均失败，等待 identityFailRunnable 兜底")
            }
        }
    }

    /**
     * 身份校验兜底：SN 重试窗口结束后，CpuID / SN 为空或不一致则判定设备不合法。
     */
    private val identityFailRunnable = Runnable {
        // Identity is judged only while still in WaitingSn, with no bind under way or done, and
        // only after the SN window has expired.
        if (deviceBindInProgress || postBindCommandsSent) return@Runnable
        if (deviceHandshakeStep != DeviceHandshakeStep.WaitingSn) return@Runnable
        if (!snWindowExpired) return@Runnable
        // The device counts as valid only when CpuID and SN are both non-blank and equal.
        if (handshakeCpuId.isNullOrBlank() || handshakeSn.isNullOrBlank() || handshakeCpuId != handshakeSn) {
            Log.e(
                "HomeViewModel",
                "CpuID 或 SN 不匹配或空值（已通过 ${IDENTITY_MAX_RETRY} 次重试验证），判定不合法: cpu=$handshakeCpuId, sn=$handshakeSn"
            )
            failDeviceHandshake("CpuID 或 SN 不匹配或空值，不允许使用该设备")
            recorderManager.disconnect()
        }
    }

    /**
     * 录音状态补读：仍在 WaitingFirmware 时重试 readRecordState()，最多 [IDENTITY_MAX_RETRY] 次。
     * 若全部失败则降级为断开连接。
     */
    private val recordStateFallbackRunnable: Runnable = Runnable {
        // When every readRecordState() goes unanswered, retries go out at 3000 and 6000 ms and the
        // handshake fails at 9000 ms.
        if (deviceHandshakeStep == DeviceHandshakeStep.WaitingFirmware && snReadRetryCount < IDENTITY_MAX_RETRY) {
            val retryNum = snReadRetryCount + 1
            Log.w("HomeViewModel", "FW回调冷启动漏发，尝试第 $retryNum/$IDENTITY_MAX_RETRY 次补读 readRecordState()")
            snReadRetryCount = retryNum
            recorderManager.readRecordState()
            mainHandler.postDelayed(recordStateFallbackRunnable, RECORD_STATE_FALLBACK_MS)
        } else if (deviceHandshakeStep == DeviceHandshakeStep.WaitingFirmware) {
            Log.w("HomeViewModel", "readRecordState() 补读均失败，降级为断开连接")
            snReadRetryCount = 0
            deviceBindInProgress = false
            postBindCommandsSent = false
            failDeviceHandshake()
            recorderManager.disconnect()
            // The UI update is posted 600 ms after disconnect(), and it overwrites connectionState
            // and isWaiting with whatever the disconnect callback set in the meantime.
            mainHandler.postDelayed({
                _uiState.value = _uiState.value.copy(
                    connectionState = com.telvovex.app.presentation.viewmodel.ConnectionState.Disconnected,
                    isWaiting = false,
                    errorMessage = "设备握手失败：未收到固件响应"
                )
            }, 600)
        }
    }

    /**
     * 取消后延迟发送开始录音，在 resetDeviceHandshake 中与握手 runnable 一并清理。
     */
    private val startRecordAfterCancelRunnable = Runnable {
        // The flag is checked as well, so clearing it stops a run that is already queued.
        if (pendingStartRecording) {
            pendingStartRecording = false
            recorderManager.recordStart()
            Log.d("HomeViewModel", "停止取消重发后，发送开始录音指令")
        }
    }

    private enum class DeviceHandshakeStep {
        Idle, WaitingFirmware, WaitingSn, Binding, Ready, Failed
    }

    /**
     * BLE 同步下载 / WiFi 快传互斥：
     * 在 BLE 同步还挂着（Syncing 或 pendingFiles 非空）时点 WiFi，
     * 先取消 BLE 同步再执行打开动作。
     *
     * @param onOpen 取消后要执行的实际动作（开弹窗 / 重试等）。
     */
    fun requestWifiTransfer(onOpen: () -> Unit) {
        // BLE sync and WiFi transfer are exclusive. A sync counts as live while Syncing or while
        // files are still queued.
        if (_uiState.value.bleSyncState is BleSyncState.Syncing || blePendingFiles.isNotEmpty()) {
            Log.d("HomeViewModel", "BLE 同步下载中点击 WiFi 快传：先取消同步，再打开快传弹窗")
            cancelBleSync()
        }
        onOpen()
    }

    private fun onBleConnectStatus(event: Event) {
        val msg = event as BleConnectStatusMessage
        when (msg.state) {
            BleState.Connecting -> {
                _uiState.value = _uiState.value.copy(
                    connectionState = com.telvovex.app.presentation.viewmodel.ConnectionState.Connecting
                )
            }

            BleState.ConnectSuccess -> {
                // 已进入握手流程：忽略重复的 ConnectSuccess 回调。
                // 用 MAC + 握手状态双重校验防重入，避免状态机被同一设备连续覆写。
                if (handshakeDeviceMac == msg.mac &&
                    deviceHandshakeStep != DeviceHandshakeStep.Idle &&
                    deviceHandshakeStep != DeviceHandshakeStep.Failed
                ) {
                    Log.d("HomeViewModel", "忽略重复的 ConnectSuccess（握手进行中/已完成）: step=$deviceHandshakeStep, mac=${msg.mac}")
                    return
                }
                resetDeviceHandshake()
                manualConnectInProgress = false
                Log.d("HomeViewModel", "蓝牙连接成功，停止扫描")
                recorderManager.stopScan()
                // The display name comes from the scan list. An unknown MAC skips the handshake
                // entirely.
                val device = _uiState.value.scannedDevices.firstOrNull { it.mac == msg.mac }
                if (device != null) {
                    val realName = device.name
                    recorderManager.setCurrentDeviceName(realName)
                    _uiState.value = _uiState.value.copy(
                        deviceInfo = DeviceInfo(
                            mac = msg.mac,
                            name = realName,
                            model = null,
                            isConnected = true,
                            electric = null
                        ),
                        connectionState = com.telvovex.app.presentation.viewmodel.ConnectionState.Connected(realName),
                        isBleConnected = false,
                        isRecording = false,
                        isWaiting = false
                    )
                    startDeviceHandshake(msg.mac)
                    viewModelScope.launch { onBleConnectedWithDevice(msg, realName) }
                } else {
                    // 扫描列表中找不到该 MAC 的设备
                    viewModelScope.launch { onBleConnectedWithoutDevice(msg) }
                }
            }

            BleState.ConnectFailure -> {
                // 已连接时的 ConnectFailure 视为多余的连接尝试，
                // 不调用 resetDeviceHandshake()，避免打断正常工作的蓝牙连接
                if (recorderManager.isBleConnected()) {
                    Log.w("HomeViewModel", "已连接状态下收到 ConnectFailure，忽略（多余的连接尝试）: mac=${msg.mac}")
                } else {
                    resetDeviceHandshake()
                    manualConnectInProgress = false
                    stopDurationCounter()
                    _uiState.value = _uiState.value.copy(
                        connectionState = com.telvovex.app.presentation.viewmodel.ConnectionState.Disconnected,
                        isWaiting = false,
                        isBusy = false,
                        isScanning = false,
                        retryCount = 0,
                        errorMessage = "连接失败，请确保设备已开机后重试"
                    )
                }
            }

            BleState.DisConnected -> {
                resetDeviceHandshake()
                manualConnectInProgress = false
                stopDurationCounter()

                val hadBleDownloadSession =
                    _uiState.value.bleSyncState is BleSyncState.Syncing || blePendingFiles.isNotEmpty()

                _uiState.value = _uiState.value.copy(
                    connectionState = com.telvovex.app.presentation.viewmodel.ConnectionState.Disconnected,
                    isBusy = false,
                    isScanning = false,
                    retryCount = 0,
                    isBleConnected = false,
                    deviceInfo = null,
                    pendingFile = null
                )

                // Only a live download session is failed here, which adds one to bleFailedCount.
                if (hadBleDownloadSession) {
                    failBleSync("蓝牙连接已断开，文件传输失败，请重新连接后下载")
                }
            }
            else -> {}
        }
    }

    private fun onElectricMessage(event: Event) {
        val msg = event as ElectricMessage
        // With no deviceInfo, the battery level is dropped and deviceInfo stays null.
        val updatedDeviceInfo = _uiState.value.deviceInfo?.copy(
            electric = msg.electric
        )
        _uiState.value = _uiState.value.copy(deviceInfo = updatedDeviceInfo)
        viewModelScope.launch { onElectricUpdated(msg) }
    }

    private fun onBleConnectedWithDevice(msg: BleConnectStatusMessage, realName: String) {}
    private fun onBleConnectedWithoutDevice(msg: BleConnectStatusMessage) {}
    private fun onCpuIdReceived(msg: DeviceSNMessage) {}
    private fun onElectricUpdated(msg: ElectricMessage) {}

    private fun startDeviceHandshake(deviceMac: String) {
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(recordStateFallbackRunnable)
        deviceBindInProgress = false
        postBindCommandsSent = false
        deviceHandshakeStep = DeviceHandshakeStep.WaitingFirmware
        handshakeDeviceMac = deviceMac
        Log.d("HomeViewModel", "设备握手开始: step=$deviceHandshakeStep, mac=$deviceMac")
        // 主动调 readRecordState() 请求固件响应
        recorderManager.readRecordState()
        // 补读录音状态；1200ms 内未收到固件版本回调则按超时处理
        mainHandler.postDelayed(recordStateFallbackRunnable, RECORD_STATE_FALLBACK_MS)
        // Unless requestDeviceSnForBinding removes it first, this fires at 1200 ms, before the
        // 3000 ms fallback's first run, and it also removes that fallback.
        mainHandler.postDelayed(firmwareTimeoutRunnable, 1200)
    }

    private fun requestDeviceSnForBinding(reason: String) {
        if (deviceHandshakeStep != DeviceHandshakeStep.WaitingFirmware) {
            Log.d("HomeViewModel", "设备握手不在 WaitingFirmware（当前=$deviceHandshakeStep），忽略读取SN请求: reason=$reason")
            return
        }
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(snTimeoutRunnable)
        mainHandler.removeCallbacks(identityFailRunnable)
        deviceHandshakeStep = DeviceHandshakeStep.WaitingSn
        handshakeCpuId = null
        handshakeSn = null
        snWindowExpired = false
        // snReadRetryCount is shared with recordStateFallbackRunnable, so it is zeroed here to
        // give the SN phase its own IDENTITY_MAX_RETRY budget.
        snReadRetryCount = 0
        Log.d("HomeViewModel", "设备握手继续: step=$deviceHandshakeStep, reason=$reason, mac=$handshakeDeviceMac")
        recorderManager.readDeviceSN()
        recorderManager.readDeviceSN18()
        mainHandler.postDelayed(snTimeoutRunnable, SN_TIMEOUT_MS)
    }

    /**
     * Only this reset cancels startRecordAfterCancelRunnable and pendingStartRecording.
     * failDeviceHandshake leaves both alone.
     */
    private fun resetDeviceHandshake() {
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(snTimeoutRunnable)
        mainHandler.removeCallbacks(identityFailRunnable)
        mainHandler.removeCallbacks(recordStateFallbackRunnable)
        mainHandler.removeCallbacks(startRecordAfterCancelRunnable)
        // 清空握手相关状态
        pendingStartRecording = false
        deviceBindInProgress = false
        postBindCommandsSent = false
        deviceHandshakeStep = DeviceHandshakeStep.Idle
        handshakeDeviceMac = ""
        handshakeCpuId = null
        handshakeSn = null
        snWindowExpired = false
        snReadRetryCount = 0
    }

    private fun failDeviceHandshake(message: String? = null) {
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(snTimeoutRunnable)
        mainHandler.removeCallbacks(identityFailRunnable)
        mainHandler.removeCallbacks(recordStateFallbackRunnable)
        deviceBindInProgress = false
        // handshakeDeviceMac is kept and the step becomes Failed, so a later ConnectSuccess from
        // the same MAC passes the repeat check and restarts the handshake.
        deviceHandshakeStep = DeviceHandshakeStep.Failed
        if (message != null) {
            _uiState.value = _uiState.value.copy(errorMessage = message)
        }
    }

    /**
     * This marks the sync cancelled, drops queued files and the file-list expectation, and
     * releases the wake lock. countFailure = false leaves bleFailedCount unchanged.
     */
    private fun failBleSync(message: String, countFailure: Boolean = true) {
        if (countFailure) bleFailedCount++
        bleSyncCancelled = true
        bleFileListExpected = false
        blePendingFiles.clear()
        bleTransferWakeLock.release()
        _uiState.value = _uiState.value.copy(
            bleSyncState = BleSyncState.Error(message),
            isBleConnected = false
        )
    }

    /** 设备SN/CpuID 消息处理入口 */
    private fun onDeviceSnMessage(msg: Event) {
        val sn = msg as DeviceSNMessage
        when (sn.cmd) {
            0x14 -> {
                // 收到设备 CpuID 回调
                mainHandler.removeCallbacks(identityFailRunnable)
                if (sn.sn.isNotBlank() && handshakeCpuId != sn.sn) {
                    handshakeCpuId = sn.sn
                    Log.d("HomeViewModel", "获取到设备CpuID(0x14): cpuId=${sn.sn}, mac=$handshakeDeviceMac")
                    viewModelScope.launch { onCpuIdReceived(sn) }
                }
            }
            0x18 -> {
                // 收到设备真SN回调，空值直接忽略
                mainHandler.removeCallbacks(snTimeoutRunnable)
                if (sn.sn.isBlank()) return
                Log.d("HomeViewModel", "获取到设备真SN(0x18): sn=${sn.sn}, mac=$handshakeDeviceMac")
                // After Ready, a late SN goes to handleLateRealSn and skips tryFinalizeIdentity,
                // so the finished handshake is not re-run.
                if (deviceHandshakeStep == DeviceHandshakeStep.Ready) {
                    // 握手已完成后才到达的真 SN
                    handleLateRealSn(sn.sn)
                    return
                } else {
                    handshakeSn = sn.sn
                }
            }
        }
        // Reached for a 0x14 reply, a non-late 0x18 reply, and any other cmd value.
        tryFinalizeIdentity()
    }
}
