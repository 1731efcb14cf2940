package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.data.utils.BluetoothAccess
import com.telvovex.app.data.utils.TransferWakeLock
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.domain.repository.IRecordingRepository
import com.telvovex.app.domain.usecase.DownloadRecordingsUseCase
import com.telvovex.app.domain.usecase.GetRecordingFilesUseCase
import com.telvovex.app.presentation.viewmodel.ConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.BleAudioFileListMessage
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.BleFileDownloadMessage
import wy.android.vm.vmailib.message.DeviceRecordStatusMessage
import wy.android.vm.vmailib.message.DeviceSNMessage
import wy.android.vm.vmailib.message.ElectricMessage
import wy.android.vm.vmailib.message.FirmwareMessage
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.message.RemoveFileMessage
import wy.android.vm.vmailib.message.ScanMessage
import wy.android.vm.vmailib.service.recorderManager
import javax.inject.Inject

/**
 * Every SDK callback is re-posted to mainHandler, so the BLE sync and handshake fields are only
 * read and written on the main thread.
 */
class HomeViewModel @Inject constructor(
    private val application: Application,
    private val getRecordingFilesUseCase: GetRecordingFilesUseCase,
    private val downloadRecordingsUseCase: DownloadRecordingsUseCase,
    private val deviceRepository: IDeviceRepository,
    private val recordingRepository: IRecordingRepository,
    private val backendApiClient: BackendApiClient,
    private val transcriptionRepository: TranscriptionRepository,
    private val bluetoothAccess: BluetoothAccess
) : AndroidViewModel(application) {

    companion object

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val bleTransferWakeLock = TransferWakeLock.fromContext(application)

    // 后台同步事件过滤：只处理这次 BLE 文件列表同步真正发起后返回的事件
    private var bleFileListExpected = false
    internal var bleSyncCancelled = false
    // 待下载的文件队列
    private var blePendingFiles: MutableList<AudioFile> = mutableListOf()
    internal var bleSyncOwnerUserId: Long = -1L
    internal val bleDownloadCompletionTracker = BleDownloadCompletionTracker()
    internal val bleSavingFileNames = mutableSetOf<String>()
    private var connectionStartTime = 0L
    private var manualConnectInProgress = false
    /**
     * The timer runnables check the current step, so a timer that fires after the handshake has
     * moved on does nothing.
     */
    private enum class DeviceHandshakeStep {
        Idle,
        WaitingFirmware,
        WaitingSn,
        Binding,
        Ready,
        Failed
    }

    private var deviceHandshakeStep = DeviceHandshakeStep.Idle
    private var handshakeDeviceMac: String = ""
    private var handshakeCpuId: String? = null
    internal var latestRecordingFiles: List<RecordingFile> = emptyList()

    // 0x18 读取 SN 的重试次数
    private var snReadRetryCount = 0

    // SN 等待窗口是否已超时失败
    internal var snWindowExpired = false

    private val firmwareTimeoutRunnable = Runnable {
        if (deviceHandshakeStep == DeviceHandshakeStep.WaitingFirmware) {
            Log.d("HomeViewModel", "设备就绪等待结束，开始读取设备SN: mac=$handshakeDeviceMac")
            requestDeviceSnForBinding("device_ready_delay")
        }
    }

    // SN 读取超时：先重试一次 0x18 读取，仍无回复则判定固件过旧，握手失败。
    private val snTimeoutRunnable = object : Runnable {
        // Runs on the main looper. The first timeout resends the 0x18 read and re-posts itself for
        // 3000 ms, so the SN window ends one retry later. Any step other than WaitingSn turns a
        // late run into a no-op.
        override fun run() {
            if (deviceHandshakeStep != DeviceHandshakeStep.WaitingSn) return
            // snReadRetryCount < 1 allows exactly one retry. The count must go back to 0 before
            // each new handshake, or the next device fails on its first timeout.
            if (snReadRetryCount < 1) {
                snReadRetryCount++
                Log.w("HomeViewModel", "0x18 读取SN超时，第 $snReadRetryCount 次重试: mac=$handshakeDeviceMac")
                recorderManager.readDeviceSN18()
                mainHandler.postDelayed(this, 3_000L)
                return
            }
            // This is set before failDeviceHandshake so code reading it can tell an expired SN
            // window apart from other failures.
            snWindowExpired = true
            Log.e(
                "HomeViewModel",
                "0x18 读取SN超时（旧固件可能不支持），绑定失败: mac=$handshakeDeviceMac"
            )
            failDeviceHandshake("设备固件版本过旧，请升级到最新固件版本后重新连接")
        }
    }

    /**
     * This fails the handshake only if the CPU id never arrived while still waiting for the SN. A
     * late run after success or another failure is ignored.
     */
    private val identityFailRunnable = Runnable {
        if (deviceHandshakeStep == DeviceHandshakeStep.WaitingSn && handshakeCpuId == null) {
            Log.e("HomeViewModel", "获取设备CPUID失败，握手失败: mac=$handshakeDeviceMac")
            failDeviceHandshake("获取设备信息失败，请重新连接设备")
        }
    }

    /**
     * If no record status arrives in time, recording is enabled anyway so the button is not left
     * disabled. This applies only while still connected.
     */
    private val recordStateFallbackRunnable = Runnable {
        if (_uiState.value.connectionState is ConnectionState.Connected && !_uiState.value.isRecordAvailable) {
            Log.w("HomeViewModel", "设备状态命令未在 3000ms 内返回，降级为录音可用")
            _uiState.value = _uiState.value.copy(isRecordAvailable = true)
        }
    }

    private var pendingStartRecording = false
    /**
     * pendingStartRecording is consumed once. startMeet is sent only if the connection survived
     * the wait.
     */
    private val startRecordAfterCancelRunnable = Runnable {
        if (!pendingStartRecording) return@Runnable
        pendingStartRecording = false
        if (_uiState.value.connectionState is ConnectionState.Connected) {
            Log.d("HomeViewModel", "BLE 同步已停止，发送启动录音命令")
            recorderManager.startMeet()
        }
    }

    // ===== Voice Mate Pen Event Listeners =====

    private val scanEventListener = EventListener<VMPenEventType> { event ->
        if (event !is ScanMessage) return@EventListener
        when (event.scanType) {
            "scan_type_scanning" -> {
                val device = event.mDevice
                // Reading the device name can throw SecurityException without the Bluetooth
                // connect permission. The scan result is then dropped, not shown as unknown.
                val name = try { device?.name ?: "未知设备" } catch (e: SecurityException) { return@EventListener }
                val rssi = event.mRssi
                val mac = device?.address ?: ""
                if (device == null || mac.isBlank()) return@EventListener
                // 只保留名称以 "AC" 开头的设备
                if (!name.startsWith("AC")) return@EventListener
                // Entries are keyed by MAC, so repeated advertisements replace the entry and
                // refresh its RSSI instead of adding duplicates.
                mainHandler.post {
                    val cur = _uiState.value.scannedDevices.toMutableList()
                    val idx = cur.indexOfFirst { it.mac == mac }
                    val sd = ScannedDevice(name, mac, rssi)
                    if (idx >= 0) cur[idx] = sd else cur.add(sd)
                    _uiState.value = _uiState.value.copy(scannedDevices = cur)
                }
            }
            "scan_type_start" -> {
                mainHandler.post {
                    // A new scan clears the previous results.
                    _uiState.value = _uiState.value.copy(isScanning = true, scannedDevices = emptyList())
                }
            }
            "scan_type_finished" -> {
                mainHandler.post {
                    _uiState.value = _uiState.value.copy(isScanning = false)
                }
            }
        }
    }

    private val bleConnectListener = EventListener<VMPenEventType> { event ->
        if (event is BleConnectStatusMessage) {
            mainHandler.post { handleBleConnectEvent(event, this) }
        }
    }

    private val electricListener = EventListener<VMPenEventType> { event ->
        if (event is ElectricMessage) {
            mainHandler.post { handleElectricEvent(event, this) }
        }
    }

    private val firmwareListener = EventListener<VMPenEventType> { event ->
        if (event is FirmwareMessage && event.firmwareType == "firmware_type_version") {
            mainHandler.post {
                // A version that arrives before deviceInfo exists is discarded, not stored.
                val info = _uiState.value.deviceInfo ?: return@post
                val newInfo = info.copy(firmwareVersion = event.version)
                Log.d("HomeViewModel", "获取到设备固件版本: version=${event.version}, mac=${info.deviceId}")
                _uiState.value = _uiState.value.copy(deviceInfo = newInfo)
                viewModelScope.launch {
                    deviceRepository.saveDeviceInfo(newInfo)
                }
            }
        }
    }

    private val deviceSnListener = EventListener<VMPenEventType> { event ->
        if (event is DeviceSNMessage) {
            mainHandler.post { handleDeviceSnEvent(event, this) }
        }
    }

    private val recordStatusListener = EventListener<VMPenEventType> { event ->
        if (event is DeviceRecordStatusMessage) {
            mainHandler.post {
                // Any record status reply cancels the 3000 ms fallback and marks recording
                // available, whatever the reported state.
                mainHandler.removeCallbacks(recordStateFallbackRunnable)
                if (!_uiState.value.isRecordAvailable) {
                    Log.d("HomeViewModel", "设备状态命令返回: state=${event.state}，更新录音可用状态")
                    _uiState.value = _uiState.value.copy(isRecordAvailable = true)
                }
                when (event.state) {
                    LiveMeetState.Starting, LiveMeetState.ReStarting -> {
                        // Only start duration counter if not already running
                        if (!_uiState.value.isRecording) {
                            _uiState.value = _uiState.value.copy(isRecording = true, recordingDuration = 0)
                            startDurationCounter()
                        }
                    }
                    LiveMeetState.Pause -> {
                        stopDurationCounter()
                        _uiState.value = _uiState.value.copy(isRecording = false)
                    }
                    LiveMeetState.Stop, LiveMeetState.None -> {
                        stopDurationCounter()
                        _uiState.value = _uiState.value.copy(
                            isRecording = false
                        )
                        // 录音结束后通知 SDK 探测新文件
                        recorderManager.checkNewFile()
                    }
                    LiveMeetState.ErrorOfLowBattery -> {
                        stopDurationCounter()
                        _uiState.value = _uiState.value.copy(
                            isRecording = false,
                            recordingError = "录音失败：设备电量低，请充电后重试"
                        )
                    }
                    LiveMeetState.ErrorOfOutMemory -> {
                        stopDurationCounter()
                        _uiState.value = _uiState.value.copy(
                            isRecording = false,
                            recordingError = "录音失败：设备存储空间已满，请清理后重试"
                        )
                    }
                    LiveMeetState.ErrorOfOpen -> {
                        stopDurationCounter()
                        _uiState.value = _uiState.value.copy(
                            isRecording = false,
                            recordingError = "录音启动失败，请重试"
                        )
                    }
                    else -> {}
                }
            }
        }
    }

    private val newFileListener = EventListener<VMPenEventType> { event ->
        if (event is NewFileImportMessage) {
            mainHandler.post { handleNewFileEvent(event, this) }
        }
    }

    private val bleAudioFileListListener = EventListener<VMPenEventType> { event ->
        if (event is BleAudioFileListMessage) {
            mainHandler.post {
                // Events are dropped while a sync is cancelled. The expected flag is cleared on
                // the first accepted list, so only one list per request starts downloads, and
                // later unsolicited lists are ignored.
                if (bleSyncCancelled) return@post
                if (!bleFileListExpected) return@post
                bleFileListExpected = false
                val files = event.audioFiles
                // A list is queued only when nothing is pending, so a second list during a running
                // download does not restart it. An empty list leaves the queue idle and starts no
                // download.
                if (files.isNotEmpty() && blePendingFiles.isEmpty()) {
                    blePendingFiles.clear()
                    blePendingFiles.addAll(files)
                    Log.d("HomeViewModel", "BLE 同步获取到 ${files.size} 个文件，开始下载")
                    files.forEachIndexed { index, file ->
                        Log.d("HomeViewModel", "文件[$index]: 名称=${file.fileName}, 大小=${file.fileSize}字节, " +
                                "时长=${file.duration}秒, 时间戳=${file.timestamp}")
                    }
                    downloadNextBleFile()
                }
            }
        }
    }

    private val bleDownloadListener = EventListener<VMPenEventType> { event ->
        if (event is BleFileDownloadMessage) {
            mainHandler.post { handleBleDownloadEvent(event, this) }
        }
    }

    private val bleDeleteListener = EventListener<VMPenEventType> { event ->
        if (event is RemoveFileMessage) {
            mainHandler.post {
                if (bleSyncCancelled) return@post
                if (event.success) {
                    Log.d("HomeViewModel", "BLE 删除设备端文件成功: ${event.fileName}")
                } else {
                    Log.w("HomeViewModel", "BLE 删除设备端文件失败: ${event.fileName}")
                }
                // The queue moves on whether the device delete succeeded or failed, so one failed
                // delete does not stall the remaining files.
                downloadNextBleFile()
            }
        }
    }

    /**
     * Listeners are registered once per instance. The log prints the identity hash so that
     * separate instances can be told apart in logs.
     */
    init {
        Log.d("HomeViewModel", "HomeViewModel 实例创建: #${System.identityHashCode(this)}")
        // Register VM Pen SDK listeners
        recorderManager.addEventListener(VMPenEventType.ScanBleEvent, scanEventListener)
        recorderManager.addEventListener(VMPenEventType.ConnectStatusEvent, bleConnectListener)
        recorderManager.addEventListener(VMPenEventType.PenElectricEvent, electricListener)
        recorderManager.addEventListener(VMPenEventType.FirmwareUpgradeEvent, firmwareListener)
        recorderManager.addEventListener(VMPenEventType.PenRecordStateEvent, recordStatusListener)
        recorderManager.addEventListener(VMPenEventType.NewFileImportEvent, newFileListener)
        recorderManager.addEventListener(VMPenEventType.BleAudioFileListEvent, bleAudioFileListListener)
        recorderManager.addEventListener(VMPenEventType.BleFileDownloadEvent, bleDownloadListener)
        recorderManager.addEventListener(VMPenEventType.RemoveFileEvent, bleDeleteListener)
        recorderManager.addEventListener(VMPenEventType.DeviceSNEvent, deviceSnListener)

        observeRecordingFiles()
        observeUserSession()

        // 自动重连已配对设备
        viewModelScope.launch {
            // Bluetooth access is checked again after every suspension, because permission or
            // adapter state can change while the coroutine waits.
            if (!checkBluetoothAccess()) return@launch
            try {
                val mac = deviceRepository.getPairedDeviceSync()
                if (!checkBluetoothAccess()) return@launch
                if (mac?.deviceMac == null) return@launch
                // The SDK may already hold the link, for example when the view model is recreated.
                // Only the UI state is restored and no second connect is issued.
                if (recorderManager.isBleConnected) {
                    Log.d("HomeViewModel", "自动重连: 设备已连接，跳过重复连接 MAC=${mac.deviceMac}")
                    restoreConnectedUiState(mac.deviceName, mac.deviceMac)
                    return@launch
                }
                // This avoids starting a second connection when one is already under way.
                if (isConnectionAttemptInProgress()) return@launch
                _uiState.value = _uiState.value.copy(
                    connectionState = ConnectionState.Connecting,
                    isConnectionLoading = true
                )
                // The connection start time is taken before the 2 s scan, so the scan time counts
                // toward the connection time.
                connectionStartTime = System.currentTimeMillis()
                // 先扫描 2 秒再连接
                Log.d("HomeViewModel", "自动重连: 先搜索蓝牙 2s MAC=${mac.deviceMac}")
                // It scans for 2 s before connecting, as the log says.
                recorderManager.scanBle()
                delay(2000)
                if (!checkBluetoothAccess()) return@launch
                // The device may have connected during the 2 s delay, so connectDevice would be a
                // duplicate.
                if (recorderManager.isBleConnected) {
                    Log.d("HomeViewModel", "自动重连: 延迟期间设备已连接，跳过 connectDevice MAC=${mac.deviceMac}")
                    restoreConnectedUiState(mac.deviceName, mac.deviceMac)
                    return@launch
                }
                // A manual connect started during the delay takes precedence. Only the loading
                // flag is cleared, and the connection state is left to the manual attempt.
                if (manualConnectInProgress) {
                    Log.d("HomeViewModel", "自动重连: 用户已手动发起连接，放弃自动重连 MAC=${mac.deviceMac}")
                    _uiState.value = _uiState.value.copy(isConnectionLoading = false)
                    return@launch
                }
                Log.d("HomeViewModel", "自动重连: 开始连接 MAC=${mac.deviceMac}")
                // Scanning is stopped before connecting, and the timeout timer starts only after
                // connectDevice has been issued.
                recorderManager.stopScan()
                recorderManager.connectDevice(mac.deviceMac)
                startConnectionTimeoutTimer()
            } catch (e: SecurityException) {
                reportBluetoothUnavailable("蓝牙权限未开启，请点击连接设备重新授权")
            }
        }
    }

}
