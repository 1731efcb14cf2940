/*
 * Drives the home screen by turning recorder SDK events into HomeUiState, running the post-connect
 * device handshake and pulling recordings off the device over BLE. Each listener re-posts to the
 * main looper, then either updates _uiState or advances one of two state machines. The first is
 * the handshake: firmware wait, SN/CpuID read, backend bind, then post-bind commands. The second
 * is the BLE sync: file-list query, one download at a time, save, then the next file. Timers on
 * mainHandler bound each handshake wait. Public methods are UI actions, and the recording list
 * comes from the repository, filtered by tab and search.
 */
package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.repository.BleRecordingPersistence
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.data.utils.BluetoothAccess
import com.telvovex.app.data.utils.TransferWakeLock
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.PairedDevice
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.domain.repository.IRecordingRepository
import com.telvovex.app.domain.usecase.DownloadRecordingsUseCase
import com.telvovex.app.domain.usecase.GetRecordingFilesUseCase
import com.telvovex.app.presentation.viewmodel.ConnectionState
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import kotlin.Pair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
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

/**
 * The Application passed in also backs AndroidViewModel and the transfer wake lock, so both share
 * the app-wide context.
 *
 * Every SDK callback is re-posted to mainHandler, so the BLE sync and handshake fields are only
 * read and written on the main thread.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val application: Application,
    private val getRecordingFilesUseCase: GetRecordingFilesUseCase,
    private val downloadRecordingsUseCase: DownloadRecordingsUseCase,
    internal val deviceRepository: IDeviceRepository,
    internal val recordingRepository: IRecordingRepository,
    internal val backendApiClient: BackendApiClient,
    internal val transcriptionRepository: TranscriptionRepository,
    private val bluetoothAccess: BluetoothAccess
) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "HomeViewModel"
        /**
         * With one retry, a device that never answers the SN read fails 6000 ms after
         * requestDeviceSnForBinding: 3000 ms for the first read, then 3000 ms for the retry. The
         * 2000 ms CpuID check can fail the handshake sooner.
         */
        private const val SN_READ_TIMEOUT_MS = 3_000L
        private const val MAX_SN_READ_RETRIES = 1
        private const val FIRMWARE_WAIT_TIMEOUT_MS = 1_200L
        private const val START_RECORD_AFTER_CANCEL_DELAY_MS = 500L
        private const val PENDING_SYNC_INTERVAL_MS = 30_000L
        private const val RECORD_STATE_FALLBACK_TIMEOUT_MS = 3_000L
        private const val IDENTITY_FAIL_TIMEOUT_MS = 2_000L
        private const val CONNECT_TIMEOUT_MS = 15_000L
    }

    /**
     * Progress of the post-connect handshake. ConnectSuccess starts a new handshake only from Idle
     * or Failed, or for a different MAC. Ready lets new-file events start a BLE sync and sends a
     * late real SN to handleLateRealSn.
     */
    private enum class DeviceHandshakeStep { Idle, WaitingFirmware, WaitingSn, Binding, Ready, Failed }

    /**
     * Holds the 30-second polling loop started by syncPendingTranscriptionsIfNeeded. Null or
     * inactive means no polling runs, and a live job stops a second loop from starting.
     */
    private var pendingTranscriptionSyncJob: Job? = null

    /**
     * Every update copies the current value. Handlers run on the main thread, and viewModelScope
     * uses the main dispatcher, so these read-copy-write steps do not interleave with one another.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())

    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * All SDK listeners re-post to this handler, and the handshake timers are posted on it, so
     * each wait's timeout is a postDelayed that a reply removes.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set when a connect attempt starts. The connection timeout compares elapsed time against it,
     * so only the latest attempt can time out.
     */
    private var connectionStartTime: Long = 0L

    /**
     * Ticking job for the recording timer. startDurationCounter replaces it, and
     * stopDurationCounter cancels and clears it.
     */
    private var durationCounterJob: Job? = null

    // ── BLE-specific state ──
    // 后台同步事件过滤：只处理这次 BLE 文件列表同步真正发起后返回的事件
    private var bleFileListExpected = false

    /**
     * Files saved in the current sync. Together with bleFailedCount it gives the position and
     * total shown in Syncing and the counts in Completed. Both counters reset at each sync start.
     */
    internal var bleDownloadedCount = 0
    private var bleFailedCount = 0
    /**
     * Taken from the list entry in downloadNextBleFile and handed to finishBleDownload on success.
     * The next file overwrites them, so they describe only the transfer in progress.
     */
    private var bleCurrentFileSize = 0L
    private var bleCurrentFileDuration = 0

    /**
     * Holds the file name and staging File of the transfer in flight. A success event is accepted
     * only when its name matches the first element. The pair is cleared on acceptance, so a
     * repeated success for the same file is ignored.
     */
    private var bleStagedFile: Pair<String, File>? = null

    // Keeps the device awake while BLE file transfers run
    private val bleTransferWakeLock = TransferWakeLock.fromContext(application)

    /**
     * Reset at the start of each sync in startBleSyncForOwner, so counts from an earlier sync do
     * not carry over.
     */
    internal val bleDownloadCompletionTracker = BleDownloadCompletionTracker()

    /**
     * Names whose save has already begun. add() returning false drops a duplicate success event
     * for a file that is already being saved. This class only adds to the set.
     */
    internal val bleSavingFileNames: MutableSet<String> = mutableSetOf()

    // 待下载的文件队列
    private var blePendingFiles: MutableList<AudioFile> = mutableListOf()

    /**
     * Account generation captured when a sync starts, and set to null by cancelBleSync. Each
     * download compares it with the client's current generation and stops quietly if the account
     * has changed since the sync began.
     */
    internal var bleSyncAccountGeneration: Long? = null

    /**
     * User id that owns the current sync, or -1 when there was no session. It is passed with each
     * saved file and compared against any existing recording with the same name.
     */
    internal var bleSyncOwnerUserId: Long = -1L

    /**
     * Set by cancel, failure or a STATUS_CANCELLED event, and cleared in startBleSyncForOwner. The
     * listeners and download steps check it, so events that arrive after a stop are dropped.
     */
    internal var bleSyncCancelled = false

    /**
     * Coroutine that reads the account before a sync starts. While it is active, further
     * startBleSync calls are ignored, and cancelBleSync cancels it.
     */
    private var bleSyncStartJob: Job? = null

    /**
     * MAC of the device whose handshake is running, empty when Idle. Together with the step, it
     * lets a repeated ConnectSuccess for the same device be ignored.
     */
    private var handshakeDeviceMac: String = ""

    /**
     * Last full list from the repository. Tab and search changes filter this copy instead of
     * querying again.
     */
    internal var latestRecordingFiles: List<RecordingFile> = emptyList()

    private var deviceHandshakeStep: DeviceHandshakeStep = DeviceHandshakeStep.Idle

    /**
     * True from a user-started connect until success, failure, timeout or a Bluetooth error. While
     * set, the auto-reconnect coroutine stands down.
     */
    private var manualConnectInProgress = false

    /**
     * Set while a backend bind is in flight, so a second identity reply cannot start another bind.
     */
    private var deviceBindInProgress = false

    /**
     * Set when a record request is waiting for a BLE sync to cancel. The delayed runnable starts
     * recording only if this is still true, so a handshake reset drops the request by clearing it.
     */
    private var pendingStartRecording = false

    /**
     * SN from the device's reply. tryFinalizeIdentity waits for it before binding.
     */
    private var handshakeSn: String? = null

    /**
     * CpuID from the device's reply. It may still be null when the bind starts, because only the
     * SN is required.
     */
    private var handshakeCpuId: String? = null

    // 0x18 读取 SN 的重试次数
    private var snReadRetryCount = 0

    // SN 等待窗口是否已超时失败
    internal var snWindowExpired = false

    /**
     * Makes sendPostBindCommands run once per handshake. It also stops tryFinalizeIdentity from
     * binding a second time.
     */
    private var postBindCommandsSent = false

    /*
     * The timer runnables: one instance each lets Handler.removeCallbacks cancel it, since removal
     * matches the same Runnable object.
     */
    private val firmwareTimeoutRunnable = Runnable {
        // Acts only while still WaitingFirmware, so a run left over from a reset or failed
        // handshake does nothing. In this class this runnable is the only caller of
        // requestDeviceSnForBinding, so it is how the handshake reaches WaitingSn.
        if (deviceHandshakeStep == DeviceHandshakeStep.WaitingFirmware) {
            Log.d("HomeViewModel", "设备就绪等待结束，开始读取设备SN: mac=$handshakeDeviceMac")
            requestDeviceSnForBinding("device_ready_delay")
        }
    }

    // SN 读取超时：先重试一次 0x18 读取，仍无回复则判定固件过旧，握手失败。
    private val snTimeoutRunnable = object : Runnable {
        override fun run() {
            // A reply already handled, a reset or a failure moves the step on, so a late run does
            // nothing.
            if (deviceHandshakeStep != DeviceHandshakeStep.WaitingSn) return
            // snReadRetryCount < MAX_SN_READ_RETRIES (1) allows exactly one retry. The count must go back
            // to 0 before each new handshake, or the next device fails on its first timeout.
            if (snReadRetryCount < MAX_SN_READ_RETRIES) {
                snReadRetryCount++
                Log.w("HomeViewModel", "0x18 读取SN超时，第 $snReadRetryCount 次重试: mac=$handshakeDeviceMac")
                recorderManager.readDeviceSN18()
                mainHandler.postDelayed(this, SN_READ_TIMEOUT_MS)
                return
            }
            // Marks the window as expired before failing the handshake. Each new SN request and
            // each handshake reset set it back to false.
            snWindowExpired = true
            Log.e(
                "HomeViewModel",
                "0x18 读取SN超时（旧固件可能不支持），绑定失败: mac=$handshakeDeviceMac"
            )
            failDeviceHandshake("设备固件版本过旧，请升级到最新固件版本后重新连接")
        }
    }

    private val identityFailRunnable = Runnable {
        // Fails only if no CpuID has arrived and no SN has moved the handshake on. Example: the SN
        // arrives at 800 ms with no CpuID, so tryFinalizeIdentity moves to Binding with cpuId
        // null. This check then runs at 2000 ms, finds step Binding and does nothing.
        if (deviceHandshakeStep == DeviceHandshakeStep.WaitingSn && handshakeCpuId == null) {
            Log.e("HomeViewModel", "获取设备CPUID失败，握手失败: mac=$handshakeDeviceMac")
            failDeviceHandshake("获取设备信息失败，请重新连接设备")
        }
    }

    private val recordStateFallbackRunnable = Runnable {
        // Runs 3000 ms after the handshake starts if no record-status reply has come. Recording is
        // then allowed anyway, and any status reply removes this runnable first.
        if (_uiState.value.connectionState is ConnectionState.Connected && !_uiState.value.isRecordAvailable) {
            Log.w("HomeViewModel", "设备状态命令未在 3000ms 内返回，降级为录音可用")
            _uiState.value = _uiState.value.copy(isRecordAvailable = true)
        }
    }

    private val startRecordAfterCancelRunnable = Runnable {
        // Runs 500 ms after startRecording cancelled a sync. It is skipped if the request was
        // dropped meanwhile, and it sends start only while the device is still connected.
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
        // Scan callbacks do not edit state directly; changes are posted to mainHandler. Reading
        // the device name can throw SecurityException when the Bluetooth connect permission is
        // missing, and that drops the event.
        when (event.scanType) {
            "scan_type_scanning" -> {
                val device = event.mDevice
                val name = try { device?.name ?: "未知设备" } catch (e: SecurityException) { return@EventListener }
                val rssi = event.mRssi
                val mac = device?.address ?: ""
                if (device == null || mac.isBlank()) return@EventListener
                // 只保留名称以 "AC" 开头的设备
                if (!name.startsWith("AC")) return@EventListener
                mainHandler.post {
                    val cur = _uiState.value.scannedDevices.toMutableList()
                    // Devices are deduplicated by MAC. Example: a device seen at RSSI -70 and then
                    // -58 keeps one entry, in its first position, now showing -58.
                    val idx = cur.indexOfFirst { it.mac == mac }
                    val sd = ScannedDevice(name, mac, rssi)
                    if (idx >= 0) cur[idx] = sd else cur.add(sd)
                    _uiState.value = _uiState.value.copy(scannedDevices = cur)
                }
            }
            "scan_type_start" -> {
                mainHandler.post {
                    // A new scan clears earlier results, so devices that are no longer advertising
                    // drop off the list.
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

    /**
     * The connection, battery and SN listeners only filter by type and re-post. Their handlers do
     * the work on the main thread.
     */
    private val bleConnectListener = EventListener<VMPenEventType> { event ->
        if (event is BleConnectStatusMessage) {
            mainHandler.post { onBleConnectStatus(event) }
        }
    }

    private val electricListener = EventListener<VMPenEventType> { event ->
        if (event is ElectricMessage) {
            mainHandler.post { onElectricMessage(event) }
        }
    }

    private val firmwareListener = EventListener<VMPenEventType> { event ->
        if (event is FirmwareMessage && event.firmwareType == "firmware_type_version") {
            mainHandler.post {
                // A firmware version is ignored when no device is known. Otherwise it is stored in
                // UI state and saved through the repository.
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
            mainHandler.post { onDeviceSnMessage(event) }
        }
    }

    private val recordStatusListener = EventListener<VMPenEventType> { event ->
        if (event is DeviceRecordStatusMessage) {
            mainHandler.post {
                // Any status reply cancels the record-available fallback and enables recording
                // before the state itself is handled.
                mainHandler.removeCallbacks(recordStateFallbackRunnable)
                if (!_uiState.value.isRecordAvailable) {
                    Log.d("HomeViewModel", "设备状态命令返回: state=${event.state}，更新录音可用状态")
                    _uiState.value = _uiState.value.copy(isRecordAvailable = true)
                }
                when (event.state) {
                    LiveMeetState.Starting, LiveMeetState.ReStarting -> {
                        // Only start duration counter if not already running
                        if (!_uiState.value.isRecording) {
                            // ReStarting keeps the seconds already counted, so 42 stays 42.
                            // Starting begins again at 0.
                            val keptDuration = if (event.state == LiveMeetState.ReStarting) _uiState.value.recordingDuration else 0
                            _uiState.value = _uiState.value.copy(isRecording = true, recordingDuration = keptDuration)
                            startDurationCounter()
                        }
                    }
                    LiveMeetState.Pause -> {
                        // Every stopping state cancels the counter but leaves recordingDuration
                        // alone, so the last value stays on screen.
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
                            error = "录音失败：设备电量低，请充电后重试"
                        )
                    }
                    LiveMeetState.ErrorOfOutMemory -> {
                        stopDurationCounter()
                        _uiState.value = _uiState.value.copy(
                            isRecording = false,
                            error = "录音失败：设备存储空间已满，请清理后重试"
                        )
                    }
                    LiveMeetState.ErrorOfOpen -> {
                        stopDurationCounter()
                        _uiState.value = _uiState.value.copy(
                            isRecording = false,
                            error = "录音启动失败，请重试"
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
                // Drops lists that arrive after a cancel or that startBleSyncForOwner did not
                // request. The flag is cleared so only the first list per request is used.
                if (bleSyncCancelled) return@post
                if (!bleFileListExpected) return@post
                bleFileListExpected = false
                val files = event.audioFiles
                // A list is queued only when nothing is pending, so a second list during a running
                // download does not restart it. An empty list completes the sync at once and
                // starts no download.
                if (files.isNotEmpty() && blePendingFiles.isEmpty()) {
                    blePendingFiles.clear()
                    blePendingFiles.addAll(files)
                    Log.d("HomeViewModel", "BLE 同步获取到 ${files.size} 个文件，开始下载")
                    files.forEachIndexed { index, file ->
                        Log.d("HomeViewModel", "文件[$index]: 名称=${file.fileName}, 大小=${file.fileSize}字节, " +
                                "时长=${file.duration}秒, 时间戳=${file.timestamp}")
                    }
                    downloadNextBleFile()
                } else if (files.isEmpty()) {
                    // With an empty queue, downloadNextBleFile takes its completion branch at
                    // once, showing Completed(0, 0) for a fresh sync.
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
                // Every delete result, success or failure, moves on to the next queued file. A
                // failed delete does not stop the sync.
                downloadNextBleFile()
            }
        }
    }

    init {
        Log.d("HomeViewModel", "HomeViewModel 实例创建: #${System.identityHashCode(this)}")
        // Register VM Pen SDK listeners
        recorderManager.addEventListener(VMPenEventType.ScanBleEvent, scanEventListener)
        // onCleared removes each of the ten listeners registered here.
        recorderManager.addEventListener(VMPenEventType.ConnectStatusEvent, bleConnectListener)
        recorderManager.addEventListener(VMPenEventType.PenElectricEvent, electricListener)
        recorderManager.addEventListener(VMPenEventType.FirmwareUpgradeEvent, firmwareListener)
        recorderManager.addEventListener(VMPenEventType.PenRecordStateEvent, recordStatusListener)
        recorderManager.addEventListener(VMPenEventType.NewFileImportEvent, newFileListener)
        recorderManager.addEventListener(VMPenEventType.BleAudioFileListEvent, bleAudioFileListListener)
        recorderManager.addEventListener(VMPenEventType.BleFileDownloadEvent, bleDownloadListener)
        recorderManager.addEventListener(VMPenEventType.RemoveFileEvent, bleDeleteListener)
        recorderManager.addEventListener(VMPenEventType.DeviceSNEvent, deviceSnListener)

        // Starts the collectors for the recording list and the login session.
        observeRecordingFiles()
        observeUserSession()

        // 自动重连已配对设备
        viewModelScope.launch {
            // Auto-reconnect to the saved device. Bluetooth access is checked again after each
            // suspension because it can change meanwhile. An existing link only restores the UI
            // state. A running attempt, or a user connect during the 2 s scan, makes this
            // coroutine stand down.
            if (!checkBluetoothAccess()) return@launch
            try {
                val mac = deviceRepository.getPairedDeviceSync()
                if (!checkBluetoothAccess()) return@launch
                if (mac?.deviceMac == null) return@launch
                if (recorderManager.isBleConnected()) {
                    Log.d("HomeViewModel", "自动重连: 设备已连接，跳过重复连接 MAC=${mac.deviceMac}")
                    restoreConnectedUiState(mac.deviceName, mac.deviceMac)
                    return@launch
                }
                if (isConnectionAttemptInProgress()) return@launch
                _uiState.value = _uiState.value.copy(
                    connectionState = ConnectionState.Connecting,
                    isConnectionLoading = true
                )
                // The start time is taken before the 2 s scan, while the timer is posted only
                // after connectDevice. So the timer fires about 17 s after this point and sees at
                // least 15 s elapsed.
                connectionStartTime = System.currentTimeMillis()
                // 先扫描 2 秒再连接
                Log.d("HomeViewModel", "自动重连: 先搜索蓝牙 2s MAC=${mac.deviceMac}")
                recorderManager.scanBle()
                delay(2000)
                if (!checkBluetoothAccess()) return@launch
                if (recorderManager.isBleConnected()) {
                    Log.d("HomeViewModel", "自动重连: 延迟期间设备已连接，跳过 connectDevice MAC=${mac.deviceMac}")
                    restoreConnectedUiState(mac.deviceName, mac.deviceMac)
                    return@launch
                }
                if (manualConnectInProgress) {
                    Log.d("HomeViewModel", "自动重连: 用户已手动发起连接，放弃自动重连 MAC=${mac.deviceMac}")
                    _uiState.value = _uiState.value.copy(isConnectionLoading = false)
                    return@launch
                }
                Log.d("HomeViewModel", "自动重连: 开始连接 MAC=${mac.deviceMac}")
                recorderManager.stopScan()
                recorderManager.connectDevice(mac.deviceMac)
                startConnectionTimeoutTimer()
            } catch (e: SecurityException) {
                reportBluetoothUnavailable("蓝牙权限未开启，请点击连接设备重新授权")
            }
        }
    }

    /**
     * BLE 同步下载 / WiFi 快传互斥：
     * 在 BLE 同步还挂着（Syncing 或 pendingFiles 非空）时点 WiFi，
     * 先取消 BLE 同步再执行打开动作。
     *
     * @param onOpen 取消后要执行的实际动作（开弹窗 / 重试等）。
     */
    fun requestWifiTransfer(onOpen: () -> Unit) {
        // A sync counts as running when Syncing is shown or files are still queued. Either way it
        // is cancelled before onOpen, and onOpen runs in every case.
        if (_uiState.value.bleSyncState is BleSyncState.Syncing || blePendingFiles.isNotEmpty()) {
            Log.d("HomeViewModel", "BLE 同步下载中点击 WiFi 快传：先取消同步，再打开快传弹窗")
            cancelBleSync()
        }
        onOpen()
    }

    private fun onBleConnectStatus(event: Event<VMPenEventType>) {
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
                // This is a new handshake, either for another device or after Idle/Failed, so
                // timers and identity from any earlier one are cleared first.
                resetDeviceHandshake()
                manualConnectInProgress = false
                _uiState.value = _uiState.value.copy(isConnectionLoading = false)
                Log.d("HomeViewModel", "蓝牙连接成功，停止扫描")
                recorderManager.stopScan()
                // The name comes from the scan list. Only a MAC found there gets DeviceInfo built
                // and a handshake started by this branch. Otherwise onBleConnectedWithoutDevice
                // updates the state.
                val device = _uiState.value.scannedDevices.firstOrNull { it.mac == msg.mac }
                if (device != null) {
                    val realName = device.name
                    recorderManager.currentDeviceName = realName
                    _uiState.value = _uiState.value.copy(
                        deviceInfo = DeviceInfo(
                            deviceId = msg.mac,
                            deviceName = realName,
                            deviceModel = null,
                            isConnected = true,
                            batteryLevel = null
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
                    // Not connected, so this is a real failed attempt: handshake, counter and
                    // connection flags are cleared and an error is shown.
                    resetDeviceHandshake()
                    manualConnectInProgress = false
                    stopDurationCounter()
                    _uiState.value = _uiState.value.copy(
                        connectionState = com.telvovex.app.presentation.viewmodel.ConnectionState.Disconnected,
                        isWaiting = false,
                        isBusy = false,
                        isScanning = false,
                        retryCount = 0,
                        isConnectionLoading = false,
                        error = "连接失败，请确保设备已开机后重试"
                    )
                }
            }

            BleState.DisConnected -> {
                resetDeviceHandshake()
                manualConnectInProgress = false
                stopDurationCounter()

                // Measured before failBleSync clears the queue. Only an active or queued download
                // is reported as failed, not a finished or idle sync.
                val hadBleDownloadSession =
                    _uiState.value.bleSyncState is BleSyncState.Syncing || blePendingFiles.isNotEmpty()

                _uiState.value = _uiState.value.copy(
                    connectionState = com.telvovex.app.presentation.viewmodel.ConnectionState.Disconnected,
                    isBusy = false,
                    isScanning = false,
                    retryCount = 0,
                    isBleConnected = false,
                    isRecording = false,
                    deviceInfo = null
                )

                if (hadBleDownloadSession) {
                    failBleSync("蓝牙连接已断开，文件传输失败，请重新连接后下载")
                }
            }
            else -> {}
        }
    }

    private fun onElectricMessage(event: Event<VMPenEventType>) {
        val msg = event as ElectricMessage
        // With no deviceInfo the copy is null and no battery is shown, but the level is still
        // passed to onElectricUpdated.
        val updatedDeviceInfo = _uiState.value.deviceInfo?.copy(
            batteryLevel = msg.electric
        )
        _uiState.value = _uiState.value.copy(deviceInfo = updatedDeviceInfo)
        viewModelScope.launch { onElectricUpdated(msg) }
    }

    private suspend fun onBleConnectedWithDevice(msg: BleConnectStatusMessage, realName: String) = saveBleConnectDeviceInfo(msg, realName)
    private suspend fun onBleConnectedWithoutDevice(msg: BleConnectStatusMessage) = updateConnectedState(msg)
    private suspend fun onCpuIdReceived(msg: DeviceSNMessage) = saveDeviceSn(msg)
    private suspend fun onElectricUpdated(msg: ElectricMessage) = saveBatteryLevel(msg.electric)

    internal fun startDeviceHandshake(deviceMac: String) {
        // Clears timers from an earlier attempt, so a leftover firmware or fallback run cannot act
        // on this handshake.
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
        mainHandler.postDelayed(recordStateFallbackRunnable, RECORD_STATE_FALLBACK_TIMEOUT_MS)
        // Unless requestDeviceSnForBinding removes it first, this fires at 1200 ms, before the
        // 3000 ms fallback's first run, and moves on to reading the SN.
        mainHandler.postDelayed(firmwareTimeoutRunnable, FIRMWARE_WAIT_TIMEOUT_MS)
    }

    private fun requestDeviceSnForBinding(reason: String) {
        // Runs only from WaitingFirmware, so a second call or a late timer cannot restart SN
        // reading in the middle of a bind.
        if (deviceHandshakeStep != DeviceHandshakeStep.WaitingFirmware) {
            Log.d("HomeViewModel", "设备握手不在 WaitingFirmware（当前=$deviceHandshakeStep），忽略读取SN请求: reason=$reason")
            return
        }
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(snTimeoutRunnable)
        mainHandler.removeCallbacks(identityFailRunnable)
        deviceHandshakeStep = DeviceHandshakeStep.WaitingSn
        // Identity from any earlier attempt is cleared so only replies to these reads count. The
        // retry count goes back to 0, as snTimeoutRunnable needs.
        handshakeCpuId = null
        handshakeSn = null
        snWindowExpired = false
        snReadRetryCount = 0
        Log.d("HomeViewModel", "设备握手继续: step=$deviceHandshakeStep, reason=$reason, mac=$handshakeDeviceMac")
        // Both reads are sent at once. Their replies reach onDeviceSnMessage as CMD_CPU_ID and
        // CMD_REAL_SN events, in either order.
        recorderManager.readDeviceSN()
        recorderManager.readDeviceSN18()
        mainHandler.postDelayed(snTimeoutRunnable, SN_READ_TIMEOUT_MS)
        mainHandler.postDelayed(identityFailRunnable, IDENTITY_FAIL_TIMEOUT_MS)
    }

    private fun resetDeviceHandshake() {
        // Full reset, used on each new connect, connect failure, disconnect and manual reconnect.
        // Every timer is removed, including the pending record start, and the step returns to
        // Idle.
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
        // Unlike reset, this keeps the MAC, identity, pendingStartRecording and
        // postBindCommandsSent. Step Failed lets the next ConnectSuccess for the same MAC start
        // over.
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(snTimeoutRunnable)
        mainHandler.removeCallbacks(identityFailRunnable)
        mainHandler.removeCallbacks(recordStateFallbackRunnable)
        deviceBindInProgress = false
        deviceHandshakeStep = DeviceHandshakeStep.Failed
        if (message != null) {
            _uiState.value = _uiState.value.copy(error = message)
        }
    }

    internal fun failBleSync(message: String, countFailure: Boolean = true) {
        // countFailure false stops the sync without adding to the failed total. Cancelled stays
        // true until the next sync start, so later download events are ignored. The wake lock is
        // released here because downloadNextBleFile will not reach its completion branch.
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
    private fun onDeviceSnMessage(msg: Event<VMPenEventType>) {
        // For a CpuID, a blank value still cancels the CpuID timer, while a new non-blank value is
        // stored and saved. For a real SN, blank replies are ignored and the SN timer keeps
        // running, so the retry can still happen.
        val sn = msg as DeviceSNMessage
        when (sn.cmd) {
            DeviceSNMessage.CMD_CPU_ID -> {
                // 收到设备 CpuID 回调
                mainHandler.removeCallbacks(identityFailRunnable)
                if (sn.sn.isNotBlank() && handshakeCpuId != sn.sn) {
                    handshakeCpuId = sn.sn
                    Log.d("HomeViewModel", "获取到设备CpuID(0x14): cpuId=${sn.sn}, mac=$handshakeDeviceMac")
                    viewModelScope.launch { onCpuIdReceived(sn) }
                }
            }
            DeviceSNMessage.CMD_REAL_SN -> {
                // 收到设备真SN回调，空值直接忽略
                if (sn.sn.isBlank()) return
                mainHandler.removeCallbacks(snTimeoutRunnable)
                Log.d("HomeViewModel", "获取到设备真SN(0x18): sn=${sn.sn}, mac=$handshakeDeviceMac")
                // A real SN that arrives after Ready goes to handleLateRealSn and does not run
                // finalization again.
                if (deviceHandshakeStep == DeviceHandshakeStep.Ready) {
                    // 握手已完成后才到达的真 SN
                    handleLateRealSn(sn.sn)
                    return
                } else {
                    handshakeSn = sn.sn
                }
            }
        }
        // Either reply may complete the identity, and tryFinalizeIdentity returns early until the
        // SN is present.
        tryFinalizeIdentity()
    }

    private fun tryFinalizeIdentity() {
        // Binding starts at most once per handshake. It needs WaitingSn, no bind in flight,
        // post-bind commands not yet sent, an SN and a device in UI state. A CpuID alone stops at
        // the SN check.
        if (deviceHandshakeStep != DeviceHandshakeStep.WaitingSn) return
        if (deviceBindInProgress || postBindCommandsSent) return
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

        // The step moves to Binding before the coroutine starts, so the CpuID timer and repeated
        // replies see the handshake as past WaitingSn.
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
            // Without a session, the identity is not saved and the handshake fails with a login
            // prompt.
            if (session == null) {
                Log.w("HomeViewModel", "用户未登录，设备未绑定，停止发送连接后的后续命令")
                deviceBindInProgress = false
                failDeviceHandshake("请先登录后再连接设备")
                return@launch
            }

            // 绑定前先持久化设备标识（sn/cpuId）
            deviceRepository.updateDeviceIdentity(sn, cpuId)

            runCatching {
                // 补齐型号，MAC 为空时置为 null
                val bindInfo = updatedInfo.copy(
                    deviceModel = "RC-01",
                    macAddress = updatedInfo.deviceId.ifBlank { null },
                )
                deviceRepository.bindDevice(bindInfo)
            }.onSuccess { result ->
                Log.d("HomeViewModel", "绑定设备成功: sn=$sn, cpuId=$cpuId，保存配对记录并继续读取电量并检查新文件")
                deviceBindInProgress = false
                // Ready is set before sendPostBindCommands calls checkNewFile. A new-file event
                // with state 1 starts a BLE sync only once the step is Ready.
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
                // Built positionally from the device name, the MAC, null and the current time. The
                // auto-reconnect paths read the name and MAC back through getPairedDeviceSync.
                deviceRepository.savePairedDevice(pairedDevice)
                // 绑定成功后发送连接后的后续命令
                sendPostBindCommands()
            }.onFailure { e ->
                deviceBindInProgress = false
                Log.w("HomeViewModel", "绑定设备失败: ${e.message}")
                // 设备被其他用户绑定：断开连接并提示
                if (e.message?.contains("设备已被其他用户绑定") == true) {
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
        // Rebinds with a real SN that differs from the one in UI state. UI state and the stored
        // identity change only after the backend accepts it. With no CpuID from either source,
        // nothing is sent.
        val currentInfo = _uiState.value.deviceInfo ?: return
        if (realSn.isBlank() || realSn == currentInfo.deviceSn) return
        // cpuId 缺失时从当前 UI 状态兜底获取
        val realCpuId = handshakeCpuId ?: currentInfo.cpuId
        if (realCpuId == null) return
        Log.d("HomeViewModel", "收到迟到真SN（不应再触发迁移，仅日志）: realSn=$realSn, currentSn=${currentInfo.deviceSn}")
        viewModelScope.launch {
            runCatching {
                val bindInfo = currentInfo.copy(
                    deviceSn = realSn,
                    cpuId = realCpuId,
                    deviceModel = "RC-01",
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
        if (deviceMac.isNotBlank()) {
            recorderManager.disconnect(deviceMac)
        }
        deviceBindInProgress = false
        postBindCommandsSent = false
        deviceHandshakeStep = DeviceHandshakeStep.Failed
        stopDurationCounter()
        _uiState.value = _uiState.value.copy(
            deviceInfo = null,
            connectionState = ConnectionState.Disconnected,
            isRecording = false,
            isPaused = false,
            recordingDuration = 0,
            isRecordAvailable = false,
            error = message,
            bleSyncState = BleSyncState.Idle,
        )
    }

    private fun sendPostBindCommands() {
        // Sends the commands at most once per handshake. resetDeviceHandshake and
        // disconnectAfterBindFailure clear the flag.
        if (postBindCommandsSent) return
        postBindCommandsSent = true
        recorderManager.readElectric()
        recorderManager.checkNewFile()
        viewModelScope.launch {
            sendActivationCommandWithRetry()
        }
    }

    private suspend fun sendActivationCommandWithRetry() {
        // Two attempts in total, numbered 0 and 1, not two retries. If the link is no longer
        // Connected, the loop returns quietly without the error. Two false results show the
        // activation error.
        val maxRetries = 2
        repeat(maxRetries) { attempt ->
            if (_uiState.value.connectionState !is ConnectionState.Connected) return
            val activated = deviceRepository.sendDeviceBindCommand(true)
            if (activated) {
                Log.d("HomeViewModel", "设备激活成功")
                return
            }
            Log.w("HomeViewModel", "设备激活失败: attempt=$attempt")
        }
        _uiState.value = _uiState.value.copy(
            error = "设备激活失败，请重新连接设备重试"
        )
    }

    private fun handleNewFileEvent(event: Event<VMPenEventType>, model: HomeViewModel): Unit = with(model) {
        val msg = event as NewFileImportMessage
        val state = msg.state
        // State 1 marks a new import, and any other value clears hasNewFile.
        val newImportInProgress = (state == 1)
        _uiState.value = _uiState.value.copy(hasNewFile = newImportInProgress)
        // The list is refreshed whatever the handshake state. Only the BLE sync waits for Ready.
        if (newImportInProgress) {
            viewModelScope.launch {
                refreshAfterNewFile()
            }
            // Auto sync only once the device handshake has completed
            if (deviceHandshakeStep == DeviceHandshakeStep.Ready) {
                startBleSync()
            } else {
                Log.d("HomeViewModel", "设备尚未绑定成功，暂不自动同步: step=$deviceHandshakeStep")
            }
        }
        Unit
    }

    private fun handleBleDownloadEvent(event: Event<VMPenEventType>, model: HomeViewModel): Unit = with(model) {
        val msg = (event as BleFileDownloadMessage)
        when (msg.status) {
            BleFileDownloadMessage.STATUS_DOWNLOADING -> {
                // 更新下载进度
                val progress = if (msg.totalBytes > 0) {
                    ((msg.bytesRead * 100) / msg.totalBytes).toInt().coerceIn(0, 100)
                } else 0
                // Progress is bytesRead × 100 / totalBytes, clamped to 0..100. For example, 512 of
                // 2048 bytes gives 25, and totalBytes 0 gives 0. It is applied only while Syncing,
                // so a late progress event after Completed or Error does nothing.
                val currentState = _uiState.value.bleSyncState
                if (currentState is BleSyncState.Syncing) {
                    _uiState.value = _uiState.value.copy(
                        bleSyncState = currentState.copy(progress = progress)
                    )
                }
            }
            BleFileDownloadMessage.STATUS_SUCCESS -> {
                // Success is accepted only for the staged file and only once. The session id,
                // owner and generation are captured now and passed with the file to
                // finishBleDownload.
                if (bleSyncCancelled) return
                val fileName = msg.fileName
                val staged = bleStagedFile
                if (staged == null || staged.first != fileName) return
                if (!bleSavingFileNames.add(fileName)) return
                val filePair = staged.second
                bleStagedFile = null
                val duration = bleCurrentFileDuration
                val fileSize = bleCurrentFileSize
                val sessionId = recorderManager.getConnectionSessionId()
                val ownerUserId = bleSyncOwnerUserId
                val generation = bleSyncAccountGeneration
                viewModelScope.launch {
                    finishBleDownload(sessionId, generation, fileName, filePair, duration, fileSize, ownerUserId)
                }
            }
            BleFileDownloadMessage.STATUS_ERROR -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 文件下载失败: ${msg.fileName}")
                // Every error status below ends the whole sync, not just this file, and drops the
                // rest of the queue.
                failBleSync("文件 ${msg.fileName} 下载失败，请重新下载")
            }
            BleFileDownloadMessage.STATUS_FILE_NOT_FOUND -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 文件不存在: ${msg.fileName}")
                failBleSync("文件 ${msg.fileName} 不存在，请重新同步")
            }
            BleFileDownloadMessage.STATUS_TIMEOUT -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 下载超时: ${msg.fileName}")
                failBleSync("文件 ${msg.fileName} 下载超时，数据不完整，请重新下载")
            }
            BleFileDownloadMessage.STATUS_PACKET_LOSS -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 丢包检测: ${msg.fileName}")
                failBleSync("文件 ${msg.fileName} 传输数据不完整(丢包)，请重新下载")
            }
            BleFileDownloadMessage.STATUS_DISCONNECTED -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 连接断开，下载中断: ${msg.fileName}")
                failBleSync("蓝牙连接已断开，文件 ${msg.fileName} 下载中断，请重新连接后下载")
            }
            BleFileDownloadMessage.STATUS_CANCELLED -> {
                // This status skips the cancelled check because it confirms a stop. It leaves the
                // sync Idle instead of Error.
                Log.d("HomeViewModel", "BLE 文件下载已取消")
                bleSyncCancelled = true
                blePendingFiles.clear()
                bleTransferWakeLock.release()
                _uiState.value = _uiState.value.copy(bleSyncState = BleSyncState.Idle)
            }
        }
    }

    /**
     * 刷新录音列表
     */
    fun refreshRecordingList() {
        viewModelScope.launch {
            refreshRecordings()
        }
    }

    internal suspend fun refreshRecordings() {
        // Reads one snapshot with first() instead of collecting. newRecordingsCount counts every
        // recording that has not expired, ignoring tab and search.
        val allRecordings = recordingRepository.getAllRecordings().first()
        latestRecordingFiles = allRecordings
        val filtered = filterRecordingFiles(
            files = allRecordings,
            tab = _uiState.value.selectedTab,
            searchQuery = _uiState.value.searchQuery
        )
        _uiState.value = _uiState.value.copy(
            recordingFiles = filtered,
            newRecordingsCount = allRecordings.count { it.isNotExpired }
        )
    }

    fun refreshRecordingListAfterTransfer() {
        // Cancels any BLE sync before reloading, then hides the sync prompt and asks the list to
        // scroll to the top. resetScrollToTop clears that request.
        cancelBleSync()
        viewModelScope.launch {
            val files = recordingRepository.getAllRecordings().first()
            latestRecordingFiles = files
            val filtered = filterRecordingFiles(files, _uiState.value.selectedTab, _uiState.value.searchQuery)
            val newCount = files.count { it.isNotExpired }
            _uiState.value = _uiState.value.copy(
                recordingFiles = filtered,
                newRecordingsCount = newCount,
                showSyncPrompt = false,
                shouldScrollToTop = true
            )
        }
    }

    fun resetScrollToTop() {
        _uiState.value = _uiState.value.copy(shouldScrollToTop = false)
    }

    fun startBleSync() {
        // Starts only when no start is pending, nothing is queued and no download is shown. The
        // generation is read before the suspending session call and compared after it, so an
        // account switch during that call drops the start.
        if (bleSyncStartJob?.isActive != true && blePendingFiles.isEmpty() && _uiState.value.bleSyncState !is BleSyncState.Syncing) {
            bleSyncStartJob = viewModelScope.launch {
                val generation = backendApiClient.accountGeneration
                val userId = backendApiClient.currentSession()?.userId ?: -1L
                if (generation == backendApiClient.accountGeneration) {
                    bleSyncOwnerUserId = userId
                    bleSyncAccountGeneration = generation
                    startBleSyncForOwner()
                }
            }
        }
    }

    private fun startBleSyncForOwner() {
        // Checked again because state may have changed while the session was read. Counters,
        // tracker and queue are reset before the query. bleFileListExpected is set before
        // queryLocalAudioFiles so the listener accepts the reply.
        if (blePendingFiles.isEmpty() && _uiState.value.bleSyncState !is BleSyncState.Syncing) {
            Log.d("HomeViewModel", "开始 BLE 同步下载")
            // Released on completion, failure, cancel and in onCleared.
            bleTransferWakeLock.acquire()
            if (_uiState.value.isScanning) {
                Log.d("HomeViewModel", "停止蓝牙扫描")
                recorderManager.stopScan()
                _uiState.value = _uiState.value.copy(isScanning = false)
            }
            
            bleSyncCancelled = false
            blePendingFiles.clear()
            bleDownloadCompletionTracker.reset()
            bleDownloadedCount = 0
            bleFailedCount = 0
            _uiState.value = _uiState.value.copy(showSyncPrompt = false)
            bleFileListExpected = true
            recorderManager.queryLocalAudioFiles()
        }
    }
    
    private fun downloadNextBleFile() {
        if (bleSyncCancelled) return

        // An empty queue means the sync is finished: counts are shown in Completed, the wake lock
        // is released and the list is reloaded.
        if (blePendingFiles.isEmpty()) {
            Log.d("HomeViewModel", "BLE 同步完成: 成功 $bleDownloadedCount, 失败 $bleFailedCount")
            bleTransferWakeLock.release()
            _uiState.value = _uiState.value.copy(
                showSyncPrompt = false,
                bleSyncState = BleSyncState.Completed(bleDownloadedCount, bleFailedCount)
            )
            viewModelScope.launch { refreshRecordings() }
            return
        }

        val fileInfo = blePendingFiles.removeAt(0)
        bleCurrentFileDuration = fileInfo.duration
        bleCurrentFileSize = fileInfo.fileSize
        // Position and total come from the counts so far. Example: 2 saved, 1 failed and 3 still
        // queued after this removal give current 4 and total 2 + 1 + 3 + 1 = 7.
        val current = bleDownloadedCount + bleFailedCount + 1
        val total = bleDownloadedCount + bleFailedCount + blePendingFiles.size + 1

        // A missing external files directory counts as one failure and moves on to the next file,
        // so the sync still reaches completion.
        val outputDir = application.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        if (outputDir == null) {
            Log.e("HomeViewModel", "获取下载目录失败")
            bleFailedCount++
            downloadNextBleFile()
            return
        }
        if (!outputDir.exists()) outputDir.mkdirs()

        Log.d("HomeViewModel", "开始下载 BLE 文件[$current/$total]: ${fileInfo.fileName}")

        _uiState.value = _uiState.value.copy(
            bleSyncState = BleSyncState.Syncing(fileInfo.fileName, current, total, 0)
        )

        // Owner and generation are copied before the coroutine, so a later sync cannot change what
        // this download checks.
        val ownerUserId = bleSyncOwnerUserId
        val expectedGeneration = bleSyncAccountGeneration
        viewModelScope.launch {
            try {
                val existingRecording = recordingRepository.findRecordingByFileName(fileInfo.fileName)
                // After the database lookup suspends, a cancel or account change since the sync
                // began stops this download without an error.
                if (bleSyncCancelled || expectedGeneration != backendApiClient.accountGeneration) return@launch
                // A stored recording with this name that belongs to another user stops the sync.
                // One owned by the same user does not block the download.
                if (existingRecording != null && existingRecording.ownerUserId != ownerUserId) {
                    failBleSync("同名录音属于其他账号，已保留设备原件")
                    return@launch
                }
                val staged = BleRecordingPersistence.createStagingFile(outputDir, fileInfo.fileName)
                // Staged before the download starts so the success handler can match the event by
                // file name.
                bleStagedFile = fileInfo.fileName to staged
                recorderManager.startBleDownloadFile(fileInfo.fileName, staged.absolutePath)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled, and any other error
                // fails the sync.
                throw e
            } catch (_: Exception) {
                failBleSync("录音信息读取失败，已保留设备原件")
            }
        }
    }

    fun cancelBleSync() {
        // Stops the sync at every stage: the pending start, the account tie, queued files, the
        // wake lock and the SDK download. The UI returns to Idle directly.
        bleSyncStartJob?.cancel()
        bleSyncAccountGeneration = null
        bleSyncCancelled = true
        bleFileListExpected = false
        blePendingFiles.clear()
        bleTransferWakeLock.release()
        recorderManager.cancelBleDownload()
        _uiState.value = _uiState.value.copy(showSyncPrompt = false, bleSyncState = BleSyncState.Idle)
    }
    
    fun dismissBleSyncState() {
        // Clears a Completed or Error result once the UI has shown it.
        _uiState.value = _uiState.value.copy(bleSyncState = BleSyncState.Idle)
    }

    // ========== 录音定时器 ==========

    private fun startDurationCounter() {
        durationCounterJob?.cancel()
        // 录音期间每秒将录音时长加 1
        durationCounterJob = viewModelScope.launch {
            // Adds one per second. For example, after three ticks from 0 the value is 3. The loop
            // also ends by itself at the next tick once isRecording turns false.
            while (_uiState.value.isRecording) {
                delay(1000)
                _uiState.value = _uiState.value.copy(recordingDuration = _uiState.value.recordingDuration + 1)
            }
        }
    }

    private fun stopDurationCounter() {
        durationCounterJob?.cancel()
        durationCounterJob = null
    }

    // ========== 保存 BLE 录音到数据库 ==========

    /**
     * 保存 BLE 录音到数据库（自动解析创建时间）
     */
    internal suspend fun saveBleRecordingToDb(
        fileName: String,
        duration: Int,
        expectedSize: Long,
        ownerUserId: Long,
        localFile: File
    ): Boolean {
        // Returns false without saving when there is no download directory, the local file is
        // missing or the expected size is not positive.
        val downloadDir = application.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: return false
        if (!localFile.isFile || expectedSize <= 0L) {
            return false
        }
        return try {
            // 尝试从文件名解析录制时间（格式：yyyyMMddHHmmss）
            val parts = fileName.substringBeforeLast(".")
            val parsedTime = runCatching {
                // Parses the part of the name before the last dot with pattern yyyyMMddHHmmss, in
                // the device's default time zone. A name that does not parse falls back to the
                // save time.
                val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                sdf.parse(parts)?.time
            }.getOrNull()

            // 优先使用文件名中的时间，解析失败则使用当前时间
            val createdAt = parsedTime ?: System.currentTimeMillis()

            // downloadedAt and updatedAt take the save time, while createdAt takes the time parsed
            // from the file name. newExpiresAt is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so seven
            // days after saving.
            val fileEntity = RecordingFile(
                fileName = fileName,
                duration = duration,
                fileSize = localFile.length(),
                downloadedAt = System.currentTimeMillis(),
                newExpiresAt = System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000L),
                transcriptionStatus = TranscriptionStatus.NONE,
                transcriptionContent = null,
                ossFileUrl = null,
                summaryStatus = SummaryStatus.NONE,
                summaryContent = null,
                filePath = localFile.absolutePath,
                uploadStatus = UploadStatus.LOCAL,
                ownerUserId = ownerUserId,
                createdAt = createdAt,
                updatedAt = System.currentTimeMillis()
            )

            // persist receives the entity, the expected size and a path in the download directory
            // named after the device file. The returned id is used for the automatic upload.
            val id = BleRecordingPersistence.persist(
                recordingRepository,
                fileEntity,
                expectedSize,
                File(downloadDir, fileName)
            )
            Log.d(TAG, "BLE 录音已保存到数据库: $fileName, id=$id")

            // The upload runs in its own coroutine, so this method returns true without waiting
            // for it.
            viewModelScope.launch { uploadInsertedRecording(id) } // 自动生成转写
            true
        } catch (e: Exception) {
            Log.e(TAG, "保存 BLE 录音到数据库失败: ${e.message}")
            // Cancellation is rethrown after logging, and any other exception returns false.
            if (e is CancellationException) throw e
            false
        }
    }

    // ========== 录音文件列表 ==========

    private fun observeRecordingFiles() {
        viewModelScope.launch {
            // Collects for the life of viewModelScope, passing each emission to
            // RecordingFilesCollector.
            recordingRepository.getAllRecordings().collect(RecordingFilesCollector(this@HomeViewModel))
        }
    }

    // ========== 连接超时：15 秒后若仍为 Connecting 则改为 Disconnected ==========

    private fun startConnectionTimeoutTimer() {
        // The posted lambda is not stored, so it checks that the state is still Connecting and
        // that 15 s have passed since connectionStartTime. Example: attempts at 0 s and 10 s. The
        // first timer fires at 15 s, sees 5 s elapsed and does nothing, and the second decides at
        // 25 s.
        mainHandler.postDelayed({
            if (_uiState.value.connectionState is ConnectionState.Connecting &&
                System.currentTimeMillis() - connectionStartTime >= CONNECT_TIMEOUT_MS
            ) {
                manualConnectInProgress = false
                _uiState.value = _uiState.value.copy(
                    connectionState = ConnectionState.Disconnected,
                    error = "连接超时，请确保设备已开机后重试",
                    isConnecting = false,
                    isConnectionLoading = false
                )
            }
        }, CONNECT_TIMEOUT_MS)
    }

    // ========== 释放资源 ==========

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "HomeViewModel 实例清理: #${System.identityHashCode(this)}")

        // The wake lock is released first, so a sync still running when the ViewModel is cleared
        // does not keep the device awake.
        bleTransferWakeLock.release()
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(snTimeoutRunnable)
        mainHandler.removeCallbacks(identityFailRunnable)
        mainHandler.removeCallbacks(recordStateFallbackRunnable)
        mainHandler.removeCallbacks(startRecordAfterCancelRunnable)
        recorderManager.removeEventListener(scanEventListener)
        recorderManager.removeEventListener(bleConnectListener)
        recorderManager.removeEventListener(electricListener)
        recorderManager.removeEventListener(firmwareListener)
        recorderManager.removeEventListener(recordStatusListener)
        recorderManager.removeEventListener(newFileListener)
        recorderManager.removeEventListener(bleAudioFileListListener)
        recorderManager.removeEventListener(bleDownloadListener)
        recorderManager.removeEventListener(bleDeleteListener)
        recorderManager.removeEventListener(deviceSnListener)
    }

    // Polls the backend every 30 seconds while any transcription or summary is still processing.
    internal fun syncPendingTranscriptionsIfNeeded(files: List<RecordingFile>) {
        // Work is pending when a transcription is still processing, or when a completed
        // transcription's summary is still processing.
        val hasPendingWork = files.any { file ->
            file.transcriptionStatus == TranscriptionStatus.PROCESSING ||
                (file.transcriptionStatus == TranscriptionStatus.COMPLETED &&
                    file.summaryStatus == SummaryStatus.PROCESSING)
        }
        if (hasPendingWork) {
            // A running loop is left alone, so repeated list updates do not start a second one.
            // When nothing is pending, the loop is cancelled below.
            if (pendingTranscriptionSyncJob?.isActive == true) return
            pendingTranscriptionSyncJob = viewModelScope.launch {
                while (isActive) {
                    // Failures are logged and polling goes on. The delay is where cancellation
                    // takes effect between runs.
                    runCatching { transcriptionRepository.syncPendingTranscriptions() }
                        .onFailure { e ->
                            Log.w("HomeViewModel", "转写状态兜底同步失败: ${e.message}")
                        }
                    delay(PENDING_SYNC_INTERVAL_MS)
                }
            }
            return
        }
        pendingTranscriptionSyncJob?.cancel()
        pendingTranscriptionSyncJob = null
    }

    private fun observeUserSession() {
        // 实时观察会话变化
        viewModelScope.launch {
            // Each session change goes to UserSessionCollector for as long as viewModelScope
            // lives.
            backendApiClient.sessionFlow.collect(UserSessionCollector(this@HomeViewModel))
        }
    }

    fun selectTab(tab: RecordingTab) {
        // Tab and search both re-filter latestRecordingFiles while keeping the other setting, so
        // the two filters combine.
        _uiState.value = _uiState.value.copy(
            selectedTab = tab,
            recordingFiles = filterRecordingFiles(
                latestRecordingFiles,
                tab,
                _uiState.value.searchQuery
            )
        )
    }

    fun updateSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(
            searchQuery = query,
            recordingFiles = filterRecordingFiles(
                latestRecordingFiles,
                _uiState.value.selectedTab,
                query
            )
        )
    }

    fun clearSearch() {
        updateSearchQuery("")
    }

    fun downloadNewRecordings() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isDownloading = true, error = null)
            try {
                // 仅下载新录音
                val newRecordings = latestRecordingFiles.filter { it.isNotExpired }
                downloadRecordingsUseCase(newRecordings)
                _uiState.value = _uiState.value.copy(isDownloading = false)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isDownloading = false,
                    error = e.message ?: "下载失败"
                )
            }
        }
    }

    fun deleteRecording(file: RecordingFile) {
        viewModelScope.launch {
            recordingRepository.deleteRecording(file)
        }
    }

    /** 更新录音标题 */
    fun updateRecordingTitle(fileId: Long, title: String) {
        // The title is trimmed first, and a whitespace-only title is rejected before any database
        // call.
        val trimmed = title.trim()
        if (trimmed.isBlank()) {
            _uiState.value = _uiState.value.copy(error = "标题不能为空")
            return
        }
        viewModelScope.launch {
            try {
                // The id is looked up first, so a deleted recording gives a not-found error
                // instead of an update that matches nothing.
                val file = recordingRepository.getRecordingById(fileId).first() ?: run {
                    _uiState.value = _uiState.value.copy(error = "录音文件不存在")
                    return@launch
                }
                recordingRepository.updateTitle(file.id, trimmed)
            } catch (e: Exception) {
                Log.e("HomeViewModel", "更新标题失败: ${e.message}", e)
                _uiState.value = _uiState.value.copy(error = "保存标题失败: ${e.message}")
            }
        }
    }

    fun startScan() {
        if (!checkBluetoothAccess()) {
            return
        }
        // Clears earlier results and the error and sets Disconnected before the SDK call. The
        // catch branches only undo isScanning and show the cause.
        _uiState.value = _uiState.value.copy(
            scannedDevices = emptyList(),
            isScanning = true,
            connectionState = ConnectionState.Disconnected,
            autoConnecting = false,
            error = null
        )
        try {
            recorderManager.scanBle()
        } catch (e: SecurityException) {
            Log.e(TAG, "蓝牙扫描权限不足: ${e.message}", e)
            _uiState.value = _uiState.value.copy(
                isScanning = false,
                error = "蓝牙权限尚未完全开启，请在系统设置的权限或其他权限中开启后重试"
            )
        } catch (e: Exception) {
            Log.e(TAG, "启动蓝牙扫描失败: ${e.message}", e)
            _uiState.value = _uiState.value.copy(
                isScanning = false,
                error = "启动蓝牙搜索失败，请确认手机蓝牙已打开后重试"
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
            // The UI moves to Connecting before the SDK call. manualConnectInProgress makes the
            // auto-reconnect coroutine stand down if it is still in its 2 s scan.
            _uiState.value = _uiState.value.copy(
                isScanning = false,
                connectionState = ConnectionState.Connecting
            )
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
        // With no known device, the UI is still set to Disconnected without an SDK call. Handshake
        // state is not reset here; the DisConnected branch of onBleConnectStatus does that.
        val deviceId = _uiState.value.deviceInfo?.deviceId
        deviceId?.let {
            recorderManager.disconnect(it)
        }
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
                // no device is known. The dropped link reports no DisConnected before the new
                // ConnectSuccess, so the handshake is reset here for that ConnectSuccess to run it.
                recorderManager.disconnect(it)
                resetDeviceHandshake()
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
            // Two cases are handled. If the link is up but the UI is not Connected, the UI is
            // restored from the cached or paired name and MAC. If the link is down and no attempt
            // is running, the saved device is reconnected with autoConnecting set.
            if (recorderManager.isBleConnected()) {
                val currentConnected = _uiState.value.connectionState is ConnectionState.Connected
                if (!currentConnected) {
                    val cachedName = _uiState.value.deviceInfo?.deviceName
                    val cachedMac = _uiState.value.deviceInfo?.deviceId
                    Log.d(TAG, "回前台检查: BLE 已连接但 UI 状态漂移，纠正为已连接")
                    viewModelScope.launch {
                        val pairedDevice = deviceRepository.getPairedDeviceSync()
                        if (!checkBluetoothAccess()) return@launch
                        // Each value falls back from the cached one to the paired record, then to
                        // a fixed label or an empty MAC.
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
                        if (recorderManager.isBleConnected()) {
                            restoreConnectedUiState(paired.deviceName, mac)
                            return@launch
                        }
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
        // A null from issue() lets the caller go ahead. Any message is shown and also resets the
        // connection UI.
        val message = bluetoothAccess.issue() ?: return true
        reportBluetoothUnavailable(message)
        return false
    }

    private fun reportBluetoothUnavailable(message: String) {
        // Clears every connection-in-progress signal, so isConnectionAttemptInProgress does not
        // block a later attempt.
        manualConnectInProgress = false
        _uiState.value = _uiState.value.copy(
            isScanning = false,
            connectionState = ConnectionState.Disconnected,
            autoConnecting = false,
            isConnectionLoading = false,
            error = message
        )
    }

    private fun isConnectionAttemptInProgress(): Boolean {
        // Any of three signals counts: Connecting in the UI, autoConnecting, or a user connect
        // that has not been answered yet.
        return _uiState.value.connectionState is ConnectionState.Connecting ||
            _uiState.value.autoConnecting ||
            manualConnectInProgress
    }

    private fun restoreConnectedUiState(deviceName: String, deviceMac: String) {
        // Used when the link is already up. It builds a minimal DeviceInfo with no battery or
        // model and does not start a handshake.
        _uiState.value = _uiState.value.copy(
            deviceInfo = DeviceInfo(
                deviceId = deviceMac,
                deviceName = deviceName,
                isConnected = true,
                macAddress = null
            ),
            connectionState = ConnectionState.Connected(deviceName),
            autoConnecting = false,
            isConnectionLoading = false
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
        // A null deviceInfo, as after a disconnect, blocks recording and shows a prompt.
        if (deviceInfo?.deviceId == null) {
            _uiState.value = _uiState.value.copy(error = "请先连接设备")
            return
        }

        // BLE 同步中或仍有待下载文件时，先取消同步，500ms 后再启动录音
        val isBleSyncing = _uiState.value.bleSyncState is BleSyncState.Syncing
        val hasBleTasks = blePendingFiles.isNotEmpty()
        // The start waits 500 ms after the cancel. An older pending start is removed first so only
        // one fires, and a handshake reset in that window clears pendingStartRecording and drops
        // it.
        if (isBleSyncing || hasBleTasks) {
            Log.d(
                TAG,
                "BLE 同步下载中点击录音：先取消同步，500ms 后启动录音"
            )
            cancelBleSync()
            pendingStartRecording = true
            mainHandler.removeCallbacks(startRecordAfterCancelRunnable)
            mainHandler.postDelayed(startRecordAfterCancelRunnable, START_RECORD_AFTER_CANCEL_DELAY_MS)
        } else {
            recorderManager.startMeet()
        }
    }
    
    private fun stopRecording() {
        // isRecording is not changed here. recordStatusListener sets it from the device's state
        // event.
        recorderManager.stopMeet()
    }
    
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
    
}
