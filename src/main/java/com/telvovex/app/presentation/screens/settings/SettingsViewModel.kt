/*
 * Backs the settings screen by folding several sources into one SettingsUiState flow: recorder BLE
 * events, the repository's device-info flow, the backend session, upload preferences and ASR
 * settings. BLE listeners and OTA callbacks post onto the main looper before copying _uiState.
 * Charge and discharge work records a device generation, MAC, SN and user before suspending and
 * checks them again afterwards, so a result from an old connection or user is dropped. OTA
 * upgrades run through OtaUpgradeManager, and otaCallbacks turns its events into OtaUpgradeState
 * steps. This class joins the device hotspot and confirms FTP between those steps, registering
 * listeners in init and removing them in onCleared.
 */
package com.telvovex.app.presentation.screens.settings

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendOtaProgressRequest
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.ota.OtaUpgradeCallbacks
import com.telvovex.app.data.ota.OtaUpgradeManager
import com.telvovex.app.data.ota.toOtaUpdateItem
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.repository.DischargeResult
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.presentation.viewmodel.OtaPhase
import com.telvovex.app.presentation.viewmodel.OtaUpgradeState
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.CommandResultMessage
import wy.android.vm.vmailib.message.ElectricMessage
import wy.android.vm.vmailib.message.FirmwareMessage
import wy.android.vm.vmailib.message.StorageSpaceMessage
import wy.android.vm.vmailib.service.recorderManager

/**
 * otaManager comes from getInstance and recorderManager is a library top-level value, so both can
 * outlive this ViewModel. onCleared therefore removes every listener that init adds.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val application: Application,
    internal val deviceRepository: IDeviceRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val backendApiClient: BackendApiClient,
    private val devicePreferences: DevicePreferences
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "SettingsViewModel"
        // 设备 FTP 默认密码
        private const val DEFAULT_FTP_PASSWORD = "admin"
        /**
         * Used twice. It is the delay of the handler timeout in connectToDeviceWifi, and, as an
         * Int, the requestNetwork timeout on Android 10+. Either one can report the connect
         * failure after 30 s.
         */
        private const val WIFI_CONNECT_TIMEOUT_MS = 30_000L
    }

    /**
     * Internal rather than private, so other code in the module can replace the state directly;
     * the screen reads only the read-only uiState view.
     */
    internal val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    // OTA 升级管理器（单例）
    internal val otaManager = OtaUpgradeManager.getInstance(application)

    // 设备建链代数：每次 BLE 断连/换设备或会话重置都会变化，防止旧 suspend 写回新连接状态。
    private var deviceGeneration = 0L
    /**
     * Holds only the latest server read of the charge switch. refreshChargeEnabled cancels the
     * previous one before starting a new one, and resetChargeSession cancels it too.
     */
    private var chargeRefreshJob: Job? = null
    /**
     * Cancelled by resetChargeSession. Cancelling it skips the final state write in sendDischarge,
     * which is why the reset also clears isDischargePending.
     */
    private var dischargeJob: Job? = null
    /**
     * MAC from the last ConnectSuccess event, or null after any other connect status.
     * bleConnectListener uses it to spot a device switch, and observeBackendSession uses it to
     * decide between reset and refresh.
     */
    private var activeMac: String? = null
    // 当前连接的后台用户；登录用户切换时防止旧用户接口结果串到新用户。
    internal var activeUserId: Long? = null
    /**
     * Increments deviceGeneration so every in-flight charge or discharge coroutine fails
     * isChargeSessionCurrent. It also cancels both jobs and clears the charge fields. Clearing
     * isDischargePending matters: if it stayed true, sendDischarge would return at its first check
     * on every later call.
     */
    internal fun resetChargeSession() {
        deviceGeneration++
        chargeRefreshJob?.cancel()
        dischargeJob?.cancel()
        _uiState.value = _uiState.value.copy(
            chargeEnabled = null,
            dischargeOn = false,
            isDischargePending = false,
            dischargeErrorMessage = null
        )
    }

    /**
     * All conditions must hold: same generation, UI and recorder both connected, same MAC, and the
     * same SN when one is given. A null sn skips only the SN check. Example: a job captures
     * generation 3, a disconnect raises it to 4, and the job's result is dropped.
     */
    private fun isChargeSessionCurrent(generation: Long, mac: String?, sn: String?): Boolean =
        generation == deviceGeneration &&
            _uiState.value.isConnected &&
            recorderManager.isBleConnected() &&
            recorderManager.getCurrentDeviceMac() == mac &&
            (sn == null || _uiState.value.deviceInfo?.deviceSn == sn)
    /**
     * Set by the first refreshDeviceInfo of a connection and cleared on disconnect. The firmware,
     * storage and hardware reads therefore run once per connection.
     */
    private var deviceInfoRefreshedSinceConnect = false

    /**
     * Every BLE listener and OTA callback posts through this handler, so their state copies run
     * one at a time on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Wi-Fi 连接相关
    private var wifiManager: WifiManager? = null
    /**
     * Fetched again on each connectToDeviceWifi call. cleanupWifiConnection reads it to undo the
     * process binding and unregister the callback.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Non-null only between a requestNetwork call on Android 10+ and the next
     * cleanupWifiConnection, which unregisters it and sets it back to null.
     */
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Kept so a newer connect attempt or onAvailable can remove the pending timeout before it
     * fires.
     */
    private var wifiConnectTimeout: Runnable? = null

    // FTP 连接信息（由 FTP_CONFIRM 下发）
    private var ftpHost: String = ""
    /**
     * Parsed from FTP_CONFIRM, falling back to 21 when the field is not numeric.
     */
    private var ftpPort: Int = 0
    /**
     * Stays filled after FTP_CONFIRM, so confirmFtpUpload can retry with the same host, port and
     * account. An empty ftpHost means no usable FTP info was received.
     */
    private var ftpAccount: String = ""

    // 固件版本（0x09）是否已应答，用于 2 秒后补发判断
    private var firmwareVerResponded: Boolean = false

    // WIFI_CONFIRM_SAVED 下发的 SSID/密码，等待 0x87 命令结果
    private var pendingSavedSsid: String? = null
    /**
     * Set together with pendingSavedSsid and cleared together once a 0x87 result arrives. Both
     * must be non-null for that result to be handled.
     */
    private var pendingSavedPwd: String? = null

    // BLE 协议事件监听器：收到设备响应后 mainHandler.post 回到主线程更新 UI。
    private val electricListener =
        EventListener<VMPenEventType> { event ->
            if (event is ElectricMessage) {
                // Only the battery level changes. The other DeviceInfo fields are copied from the
                // current info, or from a default DeviceInfo when none is loaded yet.
                mainHandler.post {
                    val prevDeviceInfo = _uiState.value.deviceInfo ?: DeviceInfo()
                    _uiState.value =
                        _uiState.value.copy(
                            deviceInfo =
                                prevDeviceInfo.copy(
                                    batteryLevel = event.electric
                                ),
                            isConnected = true
                        )
                }
            }
        }

    /**
     * Handles two firmware types; any other firmwareType leaves the state unchanged.
     */
    private val firmwareListener =
        EventListener<VMPenEventType> { event ->
            if (event is FirmwareMessage) {
                mainHandler.post {
                    when {
                        event.firmwareType == "firmware_type_version" -> {
                            // Lets the 2 s retry scheduled in refreshDeviceInfo skip its second
                            // readFirmwareVer.
                            firmwareVerResponded = true
                            val prevDeviceInfo = _uiState.value.deviceInfo ?: DeviceInfo()
                            val deviceInfo =
                                prevDeviceInfo.copy(
                                    firmwareVersion = event.version
                                )
                            _uiState.value =
                                _uiState.value.copy(
                                    deviceInfo = deviceInfo,
                                    isConnected = true
                                )
                            // Runs FirmwareSaveTask on viewModelScope with the info that was just
                            // published, not with whatever the state holds later.
                            viewModelScope.launch {
                                FirmwareSaveTask(this@SettingsViewModel, deviceInfo).run()
                            }
                        }

                        // Stored outside DeviceInfo and not handed to any save task. It is cleared
                        // on disconnect and before the first refresh of a connection.
                        event.firmwareType == "firmware_type_puyuan_version" -> {
                            // 普渊固件版本单独存到 puyuanFirmwareVersion
                            _uiState.value =
                                _uiState.value.copy(
                                    puyuanFirmwareVersion = event.version,
                                    isConnected = true
                                )
                        }
                    }
                }
            }
        }

    private val storageSpaceListener =
        EventListener<VMPenEventType> { event ->
            if (event is StorageSpaceMessage) {
                mainHandler.post {
                    val prevDeviceInfo = _uiState.value.deviceInfo ?: DeviceInfo()
                    // Percent of free space, truncated. Example: total 1000 and used 250 give
                    // 750*100/1000 = 75. A total of 0 gives 0, which avoids a division by zero.
                    val storagePercent = if (event.totalSpace > 0) {
                        ((event.totalSpace - event.usedSpace) * 100 / event.totalSpace).toInt()
                    } else {
                        0
                    }
                    val deviceInfo =
                        prevDeviceInfo.copy(
                            storageFreePercent = storagePercent
                        )
                    _uiState.value =
                        _uiState.value.copy(
                            deviceInfo = deviceInfo,
                            isConnected = true
                        )
                    // Same pattern as the firmware listener: the freshly built deviceInfo is
                    // passed to StorageSpaceSaveTask.
                    viewModelScope.launch {
                        StorageSpaceSaveTask(this@SettingsViewModel, deviceInfo).run()
                    }
                }
            }
        }

    private val bleConnectListener =
        EventListener<VMPenEventType> { event ->
            if (event is BleConnectStatusMessage) {
                mainHandler.post {
                    // Only ConnectSuccess counts as connected; every other BleState is handled as
                    // a disconnect.
                    val connected = event.state == BleState.ConnectSuccess
                    // Runs before activeMac is updated, because it compares against the previous
                    // MAC. A reconnect after a disconnect also resets, since activeMac is null by
                    // then, and so does a switch to a different device.
                    if (!connected || activeMac != event.mac) resetChargeSession()
                    activeMac = if (connected) event.mac else null
                    _uiState.value =
                        _uiState.value.copy(
                            isConnected = connected,
                            // 断连时清空普渊固件版本
                            puyuanFirmwareVersion = if (connected) _uiState.value.puyuanFirmwareVersion else null
                        )
                    // Clearing these flags makes the next refreshDeviceInfo send the firmware,
                    // storage and hardware reads again and re-arm the firmware retry.
                    if (!connected) {
                        // 设备断开，清除刷新标记，下次连接时重新刷新
                        deviceInfoRefreshedSinceConnect = false
                        firmwareVerResponded = false
                    }
                }
            }
        }

    // 设备回 0x87（Wi-Fi 开关）命令结果：
    // - success = true  → 校验当前设备名后进入 WiFiReady(isConnected = true)，不匹配则清除缓存并报错
    // - success = false → 进入 Error
    private val commandResultListener =
        EventListener<VMPenEventType> { event ->
            if (event is CommandResultMessage && event.cmd == 135) {
                // 135 is 0x87. Only that command result reaches this block; other command results
                // are ignored.
                mainHandler.post {
                    val ssid = pendingSavedSsid
                    val pwd = pendingSavedPwd
                    // A 0x87 result that arrives without a pending saved SSID and password is
                    // ignored, so it cannot move the OTA state.
                    if (ssid == null || pwd == null) return@post
                    if (event.success) {
                        pendingSavedSsid = null
                        // The pair is cleared before the device-name check, so a mismatch cannot
                        // be retried from the same saved info.
                        pendingSavedPwd = null
                        // 用 otaManager 的当前设备名与保存的 SSID 做一次弱校验
                        val currentSsid = otaManager.getCurrentDeviceName().orEmpty()
                        // The match is loose and runs in both directions. The first contains is
                        // case-sensitive and the second ignores case. Either one passing accepts
                        // the saved SSID; an unknown device name accepts nothing.
                        if (currentSsid.isEmpty() || !ssid.contains(currentSsid) && !currentSsid.contains(ssid, ignoreCase = true)) {
                            // On a name mismatch, the saved OTA info in otaManager is dropped, and
                            // the error is tagged WIFI_CONNECT rather than WIFI_START.
                            otaManager.clearSavedOtaInfo()
                            _uiState.value =
                                _uiState.value.copy(
                                    otaState =
                                    OtaUpgradeState.Error(
                                        errorMsg = "设备信息不匹配，已清除缓存",
                                        phase = OtaPhase.WIFI_CONNECT
                                    )
                                )
                        } else {
                            // Reached when either contains test passes. Example: saved SSID Pen_7F
                            // with device name pen_7f fails the case-sensitive test but passes the
                            // ignore-case one, so the saved credentials are offered with
                            // isSavedInfo = true.
                            _uiState.value =
                                _uiState.value.copy(
                                    otaState =
                                    OtaUpgradeState.WiFiReady(
                                        ssid = ssid,
                                        password = pwd,
                                        isSavedInfo = true
                                    )
                                )
                        }
                    } else {
                        // A failed 0x87 also clears the pending pair, so a late duplicate result
                        // is ignored. The device's error text is preferred over the fallback
                        // message.
                        pendingSavedSsid = null
                        pendingSavedPwd = null
                        _uiState.value =
                            _uiState.value.copy(
                                otaState =
                                OtaUpgradeState.Error(
                                    errorMsg = event.errorMsg ?: "开启设备 WiFi 热点失败",
                                    phase = OtaPhase.WIFI_START
                                )
                            )
                    }
                }
            }
        }

    // OTA 升级回调
    private val otaCallbacks =
        object : OtaUpgradeCallbacks {
            // The version argument also carries control messages with colon-separated fields. A
            // message of an unknown form, or one with too few fields, changes nothing.
            override fun onUpgradeStart(version: String) {
                mainHandler.post {
                    if (version.startsWith("WIFI_CONFIRM_SAVED:")) {
                        // Example: WIFI_CONFIRM_SAVED:abc:xyz gives ssid abc and password xyz.
                        // Fields after the third are not read.
                        val parts = version.split(":")
                        if (parts.size >= 3) {
                            pendingSavedSsid = parts[1]
                            pendingSavedPwd = parts[2]
                            // WiFiStarting only waits here. commandResultListener moves the state
                            // on once the device answers 0x87.
                            _uiState.value =
                                _uiState.value.copy(
                                    otaState = OtaUpgradeState.WiFiStarting
                                )
                        }
                    } else if (version.startsWith("WIFI_CONFIRM:")) {
                        // Fresh credentials skip the device-name check and go straight to
                        // WiFiReady with isSavedInfo = false.
                        val parts = version.split(":")
                        if (parts.size >= 3) {
                            val ssid = parts[1]
                            val pwd = parts[2]
                            _uiState.value =
                                _uiState.value.copy(
                                    otaState =
                                    OtaUpgradeState.WiFiReady(
                                        ssid = ssid,
                                        password = pwd,
                                        isSavedInfo = false
                                    )
                                )
                        }
                    } else if (version.startsWith("FTP_CONFIRM:")) {
                        val parts = version.split(":")
                        // FTP_CONFIRM needs four fields: host, port and account. Example:
                        // FTP_CONFIRM:h:x:acct gives host h, port 21 (x is not a number) and
                        // account acct.
                        if (parts.size >= 4) {
                            ftpHost = parts[1]
                            ftpPort = parts[2].toIntOrNull() ?: 21
                            ftpAccount = parts[3]
                            // The parsed values are stored before this check, so confirmFtpUpload
                            // sees the same empty host and reports the same error.
                            if (ftpHost.isNotEmpty()) {
                                otaManager.confirmFtpConnected(ftpHost, ftpPort, ftpAccount, DEFAULT_FTP_PASSWORD)
                            } else {
                                _uiState.value =
                                    _uiState.value.copy(
                                        otaState =
                                        OtaUpgradeState.Error(
                                            errorMsg = "FTP信息丢失",
                                            phase = OtaPhase.FTP_CONNECT
                                        )
                                    )
                            }
                        }
                    }
                }
            }

            override fun onUpgradeProgress(
                curPacket: Int,
                totalPacket: Int
            ) {
                mainHandler.post {
                    // Whole-percent progress. Example: packet 37 of 120 gives 3700/120 = 30.
                    // totalPacket 0 yields 0 instead of dividing by zero.
                    val progress = if (totalPacket > 0) curPacket * 100 / totalPacket else 0
                    _uiState.value =
                        _uiState.value.copy(
                            otaState =
                            OtaUpgradeState.Upgrading(
                                progress = progress,
                                curPacket = curPacket,
                                totalPacket = totalPacket
                            )
                        )
                }
            }

            override fun onUpgradeSuccess() {
                mainHandler.post {
                    // The process is unbound from the device network before success is shown, so
                    // later traffic uses the default network again.
                    cleanupWifiConnection()
                    _uiState.value =
                        _uiState.value.copy(
                            otaState = OtaUpgradeState.UpgradeSuccess
                        )
                }
            }

            // The failed phase is read from the state before the error replaces it.
            // cleanupWifiConnection does not touch otaState, so this order is fine.
            override fun onUpgradeError(errorMsg: String) {
                mainHandler.post {
                    cleanupWifiConnection()
                    // Example: an error during UploadingFirmware is reported as FTP_UPLOAD. States
                    // not listed, such as ClosingWiFi or SendingUpgradeCommand, fall to UPGRADE.
                    val phase =
                        when (_uiState.value.otaState) {
                            is OtaUpgradeState.Downloading -> OtaPhase.DOWNLOAD
                            is OtaUpgradeState.WiFiReady,
                            is OtaUpgradeState.ConnectingWiFi -> OtaPhase.WIFI_CONNECT
                            is OtaUpgradeState.FTPConfirming,
                            is OtaUpgradeState.UploadingFirmware -> OtaPhase.FTP_UPLOAD
                            else -> OtaPhase.UPGRADE
                        }
                    _uiState.value =
                        _uiState.value.copy(
                            otaState =
                            OtaUpgradeState.Error(
                                errorMsg = errorMsg,
                                phase = phase
                            )
                        )
                }
            }

            override fun onDownloadProgress(progress: Int) {
                mainHandler.post {
                    _uiState.value =
                        _uiState.value.copy(
                            otaState = OtaUpgradeState.Downloading(progress)
                        )
                }
            }

            // No state change; the screen stays on the last Downloading value until the next
            // callback.
            override fun onDownloadComplete() {
            }

            override fun onFtpUploadStart() {
                mainHandler.post {
                    _uiState.value =
                        _uiState.value.copy(
                            otaState = OtaUpgradeState.UploadingFirmware(0)
                        )
                }
            }

            override fun onFtpUploadProgress(progress: Int) {
                mainHandler.post {
                    _uiState.value =
                        _uiState.value.copy(
                            otaState = OtaUpgradeState.UploadingFirmware(progress)
                        )
                }
            }

            // After the upload the state waits in ClosingWiFi until onWifiClosed arrives.
            override fun onFtpUploadComplete() {
                mainHandler.post {
                    _uiState.value =
                        _uiState.value.copy(
                            otaState = OtaUpgradeState.ClosingWiFi
                        )
                }
            }

            // The device has closed its hotspot, so the process network binding is released before
            // the upgrade command step is shown.
            override fun onWifiClosed() {
                mainHandler.post {
                    cleanupWifiConnection()
                    _uiState.value =
                        _uiState.value.copy(
                            otaState = OtaUpgradeState.SendingUpgradeCommand
                        )
                }
            }

            // Not posted to mainHandler; reportOtaProgress launches its own coroutine on
            // viewModelScope.
            override fun onReportOtaProgress(
                taskId: Long,
                deviceId: Long,
                status: Int,
                errorMsg: String?
            ) {
                // taskId/deviceId 由 OtaUpgradeManager 提供
                reportOtaProgress(taskId, deviceId, status, errorMsg)
            }
        }

    /**
     * otaManager listeners come first, then the recorder listeners, so device events already
     * update the state before the flows below start.
     */
    init {
        otaManager.registerListeners()
        // 注册 BLE 事件监听器，收到数据后实时更新 UI（入口统一在 recorderManager）
        recorderManager.addEventListener(VMPenEventType.PenElectricEvent, electricListener)
        // Each listener filters on its own message class as well, so registering under the
        // matching event type is not its only guard.
        recorderManager.addEventListener(VMPenEventType.FirmwareUpgradeEvent, firmwareListener)
        recorderManager.addEventListener(VMPenEventType.StorageSpaceEvent, storageSpaceListener)
        recorderManager.addEventListener(VMPenEventType.CommandResultEvent, commandResultListener)
        recorderManager.addEventListener(VMPenEventType.ConnectStatusEvent, bleConnectListener)

        // 观察设备信息变化
        viewModelScope.launch {
            // Collected by DeviceInfoCollector for the whole life of viewModelScope; this launch
            // never completes on its own.
            deviceRepository.getDeviceInfo().collect(DeviceInfoCollector(this@SettingsViewModel))
        }
        // Each observer launches its own coroutine, so init does not block on these flows.
        observeBackendSession()
        observeUploadSettings()

        // 加载 ASR 配置
        loadAsrSettings()
    }

    /**
     * Undoes init in the same order: otaManager listeners first, then the five recorder listeners,
     * then the Wi-Fi binding.
     */
    override fun onCleared() {
        super.onCleared()
        // Without this, otaManager would keep this ViewModel's listeners after the screen is gone.
        otaManager.unregisterListeners()
        // 注销 BLE 事件监听器
        recorderManager.removeEventListener(electricListener)
        recorderManager.removeEventListener(firmwareListener)
        recorderManager.removeEventListener(storageSpaceListener)
        recorderManager.removeEventListener(commandResultListener)
        recorderManager.removeEventListener(bleConnectListener)
        // 清理 WiFi 连接资源
        cleanupWifiConnection()
    }

    /**
     * Runs on every session emission, including the first one. A session with the same user still
     * triggers a fresh charge read.
     */
    private fun observeBackendSession() {
        viewModelScope.launch {
            backendApiClient.sessionFlow.collect { session ->
                val uid = session?.userId
                // activeUserId is updated before the charge refresh below, which compares against
                // it after its suspend points.
                if (uid != activeUserId) {
                    activeUserId = uid
                }
                // 用户退出/切换后，清空上一个用户的充电开关即时状态，等新会话/设备就绪后重新拉取。
                val bindingMac = activeMac
                // Logged out, or no device connected: the charge state is reset instead of read.
                // Example: logging out while connected bumps the generation and clears
                // chargeEnabled.
                if (uid == null || bindingMac == null) {
                    resetChargeSession()
                } else {
                    refreshChargeEnabled()
                }
                // The shown name falls back to the nickname, then to an empty string. It is also
                // empty when there is no session.
                _uiState.value = _uiState.value.copy(
                    isBackendLoggedIn = session != null,
                    backendUserEmail = session?.userEmail ?: session?.nickname.orEmpty()
                )
            }
        }
    }

    /**
     * Two launches are needed because each collect suspends for as long as its flow emits.
     */
    private fun observeUploadSettings() {
        viewModelScope.launch {
            devicePreferences.autoUploadEnabled.collect { enabled ->
                _uiState.value = _uiState.value.copy(autoUploadEnabled = enabled)
            }
        }
        viewModelScope.launch {
            devicePreferences.mobileNetworkUploadEnabled.collect { enabled ->
                _uiState.value = _uiState.value.copy(mobileNetworkUploadEnabled = enabled)
            }
        }
    }

    /**
     * The old error is cleared before the call. If logout throws, its message or a fixed fallback
     * text is shown.
     */
    fun logoutBackend() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(error = null)
            runCatching { backendApiClient.logout() }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        error = error.message ?: "退出登录失败"
                    )
                }
        }
    }

    // 刷新 ASR 配置（供外部调用）
    fun refreshAsrSettings() {
        // Public entry point that reloads every ASR and summary option; the work runs in
        // loadAsrSettings.
        loadAsrSettings()
    }

    /**
     * The five reads run one after another. Their results are published in a single copy, so the
     * screen never sees the model updated without its options.
     */
    private fun loadAsrSettings() {
        viewModelScope.launch {
            val currentModel = transcriptionRepository.getAsrModel()
            val modelOptions = transcriptionRepository.getModelOptions()
            val languageOptions = transcriptionRepository.getLanguageOptions()
            val currentSummarizeTemplateId = transcriptionRepository.getCurrentTemplateId()
            val summarizeTemplateOptions = transcriptionRepository.getSummarizeTemplateOptions()

            _uiState.value =
                _uiState.value.copy(
                    asrModel = currentModel,
                    modelOptions = modelOptions,
                    languageOptions = languageOptions,
                    summarizeTemplate = currentSummarizeTemplateId,
                    summarizeTemplateOptions = summarizeTemplateOptions
                )
        }
    }

    /**
     * Without BLE, the charge session is reset and the UI is marked disconnected; no commands are
     * sent.
     */
    fun refreshDeviceInfo() {
        if (!otaManager.isBleConnected) {
            resetChargeSession()
            _uiState.value = _uiState.value.copy(isConnected = false)
            return
        }

        // 先从服务端拉取一次充电开关状态。
        refreshChargeEnabled()

        // 当前连接内只刷新一次 0x08 家族命令；后续手动刷新只依赖电量命令补充状态。
        _uiState.value = _uiState.value.copy(isConnected = true)
        // The battery read is sent on every refresh. The heavier reads below run only once per
        // connection.
        recorderManager.readElectric()

        // Every later call within the same connection stops here.
        if (deviceInfoRefreshedSinceConnect) {
            Log.d(TAG, "refreshDeviceInfo: 当前连接已刷新过设备信息，跳过 BLE 命令")
            return
        }
        // Set before the reads go out, so a second call made before they answer does not send them
        // again.
        deviceInfoRefreshedSinceConnect = true
        firmwareVerResponded = false

        // Cleared so that a version from an earlier connection is not shown while the new read is
        // pending.
        _uiState.value = _uiState.value.copy(puyuanFirmwareVersion = null)
        // 本次连接首次刷新：读取固件版本、存储空间与硬件版本。
        recorderManager.readFirmwareVer()
        // 兜底重试：2 秒后若固件版本仍未应答就补发一次。
        viewModelScope.launch {
            // The retry happens at most once, and only if no firmware version has arrived and BLE
            // is still connected.
            delay(2_000)
            if (!firmwareVerResponded && otaManager.isBleConnected) {
                Log.w(TAG, "0x09 固件版本 2s 无应答，补发一次")
                recorderManager.readFirmwareVer()
            }
        }
        // The storage read is not retried. Its answer arrives through storageSpaceListener.
        recorderManager.readStorageSpace()
        viewModelScope.launch {
            // Runs in its own coroutine, so refreshDeviceInfo returns without waiting for it.
            deviceRepository.refreshHardwareVersion()
        }
    }

    /**
     * Reads chargeEnabled from the server for the paired device, and may auto-enable discharge.
     * The generation and MAC are captured before any suspension, so the result can be checked
     * against them later.
     */
    private fun refreshChargeEnabled() {
        chargeRefreshJob?.cancel()
        val generation = deviceGeneration
        // No current MAC: nothing is read. The previous job has still been cancelled.
        val mac = recorderManager.getCurrentDeviceMac() ?: return
        chargeRefreshJob = viewModelScope.launch {
            // 当前 BLE 设备必须是已配对设备，否则丢弃本次拉取。
            if (deviceRepository.getPairedDeviceSync()?.deviceMac != mac) return@launch
            // Prefers the info already in the UI, then the repository's stored copy. No SN means
            // no read.
            val info = _uiState.value.deviceInfo ?: deviceRepository.getDeviceInfoSync() ?: return@launch
            val sn = info.deviceSn?.takeIf { it.isNotBlank() } ?: return@launch
            val userId = backendApiClient.currentSession()?.userId ?: return@launch
            // Example: user 42 with SN S1 gives the key 42:S1. sendDischarge writes the user's
            // choice under the same key format.
            val bindingKey = "$userId:$sn"
            try {
                val detail = deviceRepository.getDeviceDetail(sn)
                // Checked after the network call. A new connection, another device or another user
                // drops the result.
                if (!isChargeSessionCurrent(generation, mac, sn) || activeUserId != userId) return@launch
                _uiState.value = _uiState.value.copy(chargeEnabled = detail.chargeEnabled)
                // 服务端开启充电且用户未手动关闭放电时，自动打开放电。
                if (detail.chargeEnabled == true &&
                    !_uiState.value.dischargeOn &&
                    !devicePreferences.dischargeDisabledByUser(bindingKey).first() &&
                    isChargeSessionCurrent(generation, mac, sn)
                ) {
                    // manual = false: a timeout gets one silent retry, and failures show no
                    // message and do not touch the user preference.
                    sendDischarge(enabled = true, manual = false)
                }
            } catch (e: CancellationException) {
                // Cancellation propagates instead of being logged; CancellationException here is
                // the same JVM type that coroutines throw.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "刷新充电开关失败: ${e.message}")
            }
        }
    }

    /**
     * User-initiated path: failures produce a message, and a success is stored as the user's
     * choice.
     */
    fun setDischarge(on: Boolean) = sendDischarge(on, manual = true)

    private fun sendDischarge(
        enabled: Boolean,
        manual: Boolean
    ) {
        // Only one discharge command is sent at a time; a call made while one is pending is
        // dropped without feedback.
        if (_uiState.value.isDischargePending) return
        if (!_uiState.value.isConnected || !recorderManager.isBleConnected()) {
            _uiState.value =
                _uiState.value.copy(dischargeErrorMessage = "设备未连接，请重新连接后重试")
            return
        }
        // 快照 MAC/SN 并在回调前再次核对；连接/用户切换竞态都不能复活旧开关状态。
        val generation = deviceGeneration
        val mac = recorderManager.getCurrentDeviceMac()
        val sn = _uiState.value.deviceInfo?.deviceSn
        val userId = activeUserId
        _uiState.value =
            _uiState.value.copy(isDischargePending = true)
        dischargeJob = viewModelScope.launch {
            // Any exception except cancellation becomes DEVICE_ERROR, so the code below always has
            // a result.
            var result =
                try {
                    deviceRepository.setDischarge(enabled)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    DischargeResult.DEVICE_ERROR
                }
            // 自动触发的命令超时时静默重试一次。
            if (!manual && result == DischargeResult.TIMEOUT) {
                Log.w(TAG, "自动放电命令超时，静默重试一次")
                result =
                    try {
                        deviceRepository.setDischarge(enabled)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        DischargeResult.DEVICE_ERROR
                    }
            }
            // A stale result returns before touching the state, including isDischargePending.
            if (!isChargeSessionCurrent(generation, mac, sn)) return@launch
            val success = result == DischargeResult.SUCCESS
            // On failure the switch keeps its current value rather than the requested one.
            val nextEnabled = if (success) enabled else _uiState.value.dischargeOn
            // Automatic failures clear any message. Example: a manual TIMEOUT shows the timeout
            // text, while an automatic TIMEOUT after its retry shows nothing.
            val errorMessage =
                when {
                    !manual && !success -> null
                    result == DischargeResult.SUCCESS -> null
                    result == DischargeResult.TIMEOUT -> "设备应答超时，请重试或重新连接"
                    result == DischargeResult.NOT_SENT ->
                        "设备命令正在执行，请稍后重试"

                    result == DischargeResult.NOT_CONNECTED ->
                        "设备未连接，请重新连接后重试"

                    result == DischargeResult.DEVICE_ERROR ->
                        "放电开关操作失败，请重试"

                    else -> null
                }
            _uiState.value =
                _uiState.value.copy(
                    isDischargePending = false,
                    dischargeOn = nextEnabled,
                    dischargeErrorMessage = errorMessage
                )
            // 手动放电成功后，把"被用户手动关过"状态入库，避免下次自动重连时又被迫打开。
            if (success && manual) {
                // The key needs both a non-blank SN and the user captured at send time. Without
                // them the choice is not stored.
                val bindingKey = sn?.takeIf { it.isNotBlank() }?.let { s ->
                    userId?.let { uid -> "$uid:$s" }
                }
                if (bindingKey != null) {
                    // enabled=true(手动开放电) → 清除"被用户手动关过"标记，下次自动重连仍会自动开；
                    // enabled=false(手动关放电) → 进入"被用户手动关过"，下次自动重连不再强开。
                    devicePreferences.setDischargeDisabledByUser(bindingKey, !enabled)
                }
            }
        }
    }

    /**
     * Called by the screen after showing the discharge message, so the message is not shown again.
     */
    fun clearDischargeMessage() {
        _uiState.value = _uiState.value.copy(dischargeErrorMessage = null)
    }

    /**
     * The UI value changes only after the repository write returns.
     */
    fun setAsrModel(model: String) {
        viewModelScope.launch {
            transcriptionRepository.setAsrModel(model)
            _uiState.value = _uiState.value.copy(asrModel = model)
        }
    }

    /**
     * Same order as setAsrModel: persist first, then update the state.
     */
    fun setSummarizeTemplate(template: String) {
        viewModelScope.launch {
            transcriptionRepository.setSummarizeTemplate(template)
            _uiState.value = _uiState.value.copy(summarizeTemplate = template)
        }
    }

    /**
     * The local level is set only after the device command returns without throwing. A thrown
     * error puts its message, which may be null, into error.
     */
    fun setNoiseReductionLevel(level: Int) {
        viewModelScope.launch {
            try {
                deviceRepository.setNoiseReductionLevel(level)
                // deviceInfo 为 null 时只发命令，不更新本地状态。
                val current = _uiState.value.deviceInfo
                if (current != null) {
                    _uiState.value = _uiState.value.copy(
                        deviceInfo = current.copy(noiseReductionLevel = level)
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = e.message)
            }
        }
    }

    /**
     * Same flow as setNoiseReductionLevel, for the gain level.
     */
    fun setGainLevel(level: Int) {
        viewModelScope.launch {
            try {
                deviceRepository.setGainLevel(level)
                val current = _uiState.value.deviceInfo
                if (current != null) {
                    _uiState.value = _uiState.value.copy(
                        deviceInfo = current.copy(gainLevel = level)
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = e.message)
            }
        }
    }

    /**
     * The state is also updated through the autoUploadEnabled collector. Setting it here shows the
     * change without waiting for that emission.
     */
    fun setAutoUploadEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                devicePreferences.setAutoUploadEnabled(enabled)
                _uiState.value = _uiState.value.copy(autoUploadEnabled = enabled)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "设置失败: ${e.message}")
            }
        }
    }

    /**
     * Same pattern as setAutoUploadEnabled, for uploads over mobile data.
     */
    fun setMobileNetworkUploadEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                devicePreferences.setMobileNetworkUploadEnabled(enabled)
                _uiState.value = _uiState.value.copy(mobileNetworkUploadEnabled = enabled)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "设置失败: ${e.message}")
            }
        }
    }

    // Step 1：点击"解绑"按钮。先检查 BLE 连接和未同步文件，通过后弹出确认弹窗。
    fun requestUnpair() {
        // isUnbinding is true while the check or the unbind runs, so repeated taps are ignored.
        if (_uiState.value.isUnbinding) return
        if (!recorderManager.isBleConnected()) {
            _uiState.value = _uiState.value.copy(error = "请先连接设备")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isUnbinding = true)
            // Three outcomes: true blocks the unbind, null means the check failed, and only false
            // opens the confirm dialog.
            val hasUnsynced = deviceRepository.hasUnsyncedFiles()
            _uiState.value = when {
                hasUnsynced == true -> _uiState.value.copy(
                    isUnbinding = false,
                    error = "设备中有未同步录音，请先同步后再解绑"
                )
                hasUnsynced == null -> _uiState.value.copy(
                    isUnbinding = false,
                    error = "无法检查设备文件同步状态，请稍后重试"
                )
                else -> _uiState.value.copy(
                    isUnbinding = false,
                    showUnbindConfirmDialog = true
                )
            }
        }
    }

    // Step 2：用户点击确认解绑。串行：后台解绑 → 0x18 设备绑定命令(bind=false) → 本地清理。
    // 0x18 失败时也继续本地清理。
    fun confirmUnpair() {
        // Same guard as requestUnpair. The dialog is closed before any work starts.
        if (_uiState.value.isUnbinding) return
        _uiState.value = _uiState.value.copy(isUnbinding = true, showUnbindConfirmDialog = false)

        viewModelScope.launch {
            // 解绑必须使用真实 SN；本地 SN 为空且 BLE 已连接时，发 0x18 补取一次，仍取不到则提示重连。
            val pairedSn = deviceRepository.getDeviceInfoSync()?.deviceSn
            // The SN is fetched over BLE only when the stored SN is blank and the device is
            // connected. Otherwise the stored value, possibly blank, is used.
            val realSn = if (pairedSn.isNullOrBlank() && recorderManager.isBleConnected()) {
                Log.d(TAG, "confirmUnpair: deviceSn 为空且 BLE 连接中，发 0x18 补取真 SN")
                deviceRepository.fetchRealDeviceSnViaBle()
            } else pairedSn
            if (realSn.isNullOrBlank()) {
                _uiState.value = _uiState.value.copy(isUnbinding = false, error = "未获取到设备信息，请重新连接设备")
                return@launch
            }
            try {
                // A backend failure stops here, before the device command, so no local data is
                // cleared.
                deviceRepository.unbindDevice(realSn, null)
            } catch (e: Exception) {
                Log.w(TAG, "后台解绑失败: ${e.message}")
                _uiState.value =
                    _uiState.value.copy(isUnbinding = false, error = "解绑失败，请检查网络后重试")
                return@launch
            }
            // 0x18 设备绑定命令：通知设备解除激活（bind=false）；失败或超时也继续清理本地数据。
            val deviceResult = deviceRepository.sendDeviceBindCommand(false)
            if (!deviceResult) {
                Log.w(TAG, "设备退出激活命令失败或超时，继续清理本地数据")
            }
            // unbindSuccess is set only after disconnect and local clearing have finished.
            deviceRepository.disconnectAndClearLocalData()
            _uiState.value = _uiState.value.copy(isUnbinding = false, unbindSuccess = true)
        }
    }

    /**
     * Closes the dialog without starting any unbind work.
     */
    fun dismissUnbindConfirm() {
        _uiState.value = _uiState.value.copy(showUnbindConfirmDialog = false)
    }

    /**
     * A one-shot flag: the screen clears it after reacting, so the reaction runs once.
     */
    fun clearUnbindSuccess() {
        _uiState.value = _uiState.value.copy(unbindSuccess = false)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Reset after the screen navigates, so the flag set by checkOtaManual does not trigger a
     * second navigation.
     */
    fun clearNavigateToOtaUpdate() {
        _uiState.value = _uiState.value.copy(navigateToOtaUpdate = false)
    }

    // ══════════════════════════════════════════════════════════
    // OTA 升级逻辑
    // ══════════════════════════════════════════════════════════

    // 用户确认开始升级（从 UpdateAvailable 状态），启动后进入 Downloading。
    fun startOtaUpgrade() {
        Log.d(
            TAG,
            "startOtaUpgrade 被调用，当前连接状态=${otaManager.isBleConnected}, 当前 otaState=${_uiState.value.otaState::class.simpleName}"
        )
        // A missing BLE connection is reported as a CHECK_UPDATE error and also marks the UI
        // disconnected.
        if (!otaManager.isBleConnected) {
            Log.w(TAG, "startOtaUpgrade: BLE 未连接")
            _uiState.value =
                _uiState.value.copy(
                    isConnected = false,
                    otaState =
                    OtaUpgradeState.Error(
                        errorMsg = "请先连接设备后再升级",
                        phase = OtaPhase.CHECK_UPDATE
                    )
                )
            return
        }
        // Upgrade items are taken only from UpdateAvailable. Any other state, or an empty list,
        // ends in the up-to-date error below.
        val currentState = _uiState.value.otaState
        val updateItems =
            when (currentState) {
                is OtaUpgradeState.UpdateAvailable -> currentState.items
                else -> null
            }
        Log.d(TAG, "startOtaUpgrade: 待升级 items=${updateItems?.size ?: 0}")

        if (updateItems.isNullOrEmpty()) {
            _uiState.value =
                _uiState.value.copy(
                    otaState =
                    OtaUpgradeState.Error(
                        errorMsg = "已是最新版本",
                        phase = OtaPhase.CHECK_UPDATE
                    )
                )
            return
        }

        // 新一轮升级开始，清掉上一轮遗留的 reportContexts
        otaManager.clearOtaReportContexts()

        // Downloading(0) is set before startUpgrade, so the first callback from otaManager
        // replaces it.
        _uiState.value = _uiState.value.copy(otaState = OtaUpgradeState.Downloading(0))
        otaManager.startUpgrade(updateItems, otaCallbacks)
    }

    /**
     * 手动检查 OTA 更新，使用 deviceInfo 中的 SN 与固件版本。
     */
    fun checkOtaManual() {
        // Unlike startOtaUpgrade, a missing connection here sets the general error, not an OTA
        // error state.
        if (!otaManager.isBleConnected) {
            _uiState.value =
                _uiState.value.copy(
                    isConnected = false,
                    error = "请先连接设备后再升级"
                )
            return
        }

        val deviceInfo = _uiState.value.deviceInfo
        val deviceSn = deviceInfo?.deviceSn
        val mcu94t = deviceInfo?.firmwareVersion
        // The SN and firmware version are required. The Puyuan firmware and hardware versions may
        // be null and are passed on as they are.
        if (deviceSn.isNullOrBlank() || mcu94t.isNullOrBlank()) {
            _uiState.value =
                _uiState.value.copy(
                    error = "未获取到设备版本信息"
                )
            return
        }

        Log.d(
            TAG,
            "手动检查 OTA: deviceSn=$deviceSn, firmwareVersion=$mcu94t, " +
                "py032fVersion=${_uiState.value.puyuanFirmwareVersion}, hardwareVersion=${deviceInfo?.hardwareVersion}"
        )

        // Checking is shown while the request runs. Both outcomes below return the state to Idle
        // or UpdateAvailable.
        _uiState.value = _uiState.value.copy(otaState = OtaUpgradeState.Checking)

        viewModelScope.launch {
            runCatching {
                backendApiClient.checkOta(
                    deviceSn,
                    mcu94t,
                    _uiState.value.puyuanFirmwareVersion,
                    deviceInfo?.hardwareVersion
                )
            }
                .onSuccess { items ->
                    val updateItems = items.mapNotNull { it.toOtaUpdateItem() }
                    // Items that toOtaUpdateItem maps to null are dropped. Only this manual check
                    // sets navigateToOtaUpdate.
                    if (updateItems.isNotEmpty()) {
                        _uiState.value =
                            _uiState.value.copy(
                                otaState = OtaUpgradeState.UpdateAvailable(updateItems),
                                navigateToOtaUpdate = true
                            )
                    } else {
                        _uiState.value =
                            _uiState.value.copy(
                                otaState = OtaUpgradeState.Idle,
                                error = "已是最新版本"
                            )
                    }
                }.onFailure { e ->
                    Log.w(TAG, "手动 OTA 检查失败: ${e.message}")
                    // Failure goes back to Idle with the exception message, or a fixed fallback
                    // text, in error.
                    _uiState.value =
                        _uiState.value.copy(
                            otaState = OtaUpgradeState.Idle,
                            error = "检查更新失败: ${e.message ?: "未知错误"}"
                        )
                }
        }
    }

    // 启动时检查 OTA 更新；
    // 只上报设备当前版本，由后台判断是否有升级。
    // 无更新不显示任何提示。
    fun checkOtaOnStart(
        deviceSn: String,
        mcu94tVersion: String,
        py032fVersion: String?,
        hardwareVersion: String?
    ) {
        // Silent check: with no items, or on failure, only a log line is written and otaState is
        // left unchanged.
        viewModelScope.launch {
            runCatching { backendApiClient.checkOta(deviceSn, mcu94tVersion, py032fVersion, hardwareVersion) }
                .onSuccess { items ->
                    val updateItems = items.mapNotNull { it.toOtaUpdateItem() }
                    if (updateItems.isNotEmpty()) {
                        _uiState.value =
                            _uiState.value.copy(
                                otaState = OtaUpgradeState.UpdateAvailable(updateItems)
                            )
                    } else {
                        Log.d(TAG, "checkOtaOnStart: 后台返回 0 个升级项，已是最新版本")
                    }
                }.onFailure { e ->
                    Log.w(TAG, "启动时 OTA 检查失败: ${e.message}")
                }
        }
    }

    // 升级进度上报
    fun reportOtaProgress(
        taskId: Long,
        deviceId: Long,
        status: Int,
        errorMsg: String? = null
    ) {
        // Fire-and-forget: the caller does not wait, and a failure is only logged.
        viewModelScope.launch {
            runCatching { backendApiClient.reportOtaProgress(BackendOtaProgressRequest(taskId, deviceId, status, errorMsg)) }
                .onFailure { e -> Log.w(TAG, "OTA 进度上报失败: ${e.message}") }
        }
    }

    // 用户确认连接 Wi-Fi
    fun confirmWifiConnect(
        ssid: String,
        password: String
    ) {
        // ConnectingWiFi must be set first, because the timeout runnable scheduled in
        // connectToDeviceWifi acts only while this state holds.
        _uiState.value =
            _uiState.value.copy(
                otaState = OtaUpgradeState.ConnectingWiFi(ssid)
            )
        connectToDeviceWifi(ssid, password)
    }

    // 用户确认 FTP 上传
    fun confirmFtpUpload() {
        // Reuses the host, port and account stored by the last FTP_CONFIRM.
        if (ftpHost.isNotEmpty()) {
            otaManager.confirmFtpConnected(ftpHost, ftpPort, ftpAccount, DEFAULT_FTP_PASSWORD)
        } else {
            _uiState.value =
                _uiState.value.copy(
                    otaState =
                    OtaUpgradeState.Error(
                        errorMsg = "FTP信息丢失",
                        phase = OtaPhase.FTP_CONNECT
                    )
                )
        }
    }

    // 取消 OTA 升级
    fun cancelOtaUpgrade() {
        // The upgrade is cancelled first, then the report contexts are cleared, then the Wi-Fi
        // binding is released, and only after that is the state set to Idle.
        otaManager.cancelUpgrade("用户取消")
        otaManager.clearOtaReportContexts()
        cleanupWifiConnection()
        _uiState.value =
            _uiState.value.copy(
                otaState = OtaUpgradeState.Idle
            )
    }

    // 清除已保存的 OTA 信息并重置为 Idle（进行中的升级一并结束，下次从头开始）
    fun clearSavedOtaAndRestart() {
        // Like cancelOtaUpgrade, but it also drops the saved OTA info, so the next run cannot
        // reuse saved Wi-Fi details.
        otaManager.cancelUpgrade("用户取消")
        otaManager.clearSavedOtaInfo()
        otaManager.clearOtaReportContexts()
        cleanupWifiConnection()
        _uiState.value =
            _uiState.value.copy(otaState = OtaUpgradeState.Idle)
    }

    // 关闭 OTA 错误状态（重置为 Idle）
    fun dismissOtaError() {
        // Does not cancel otaManager; it only clears the report contexts and the Wi-Fi binding.
        otaManager.clearOtaReportContexts()
        cleanupWifiConnection()
        _uiState.value =
            _uiState.value.copy(
                otaState = OtaUpgradeState.Idle
            )
    }

    // 关闭 OTA 成功对话框（重置为 Idle）
    fun dismissOtaSuccess() {
        // Ignored unless the success state is showing, so a late dismiss cannot reset an upgrade
        // that is still running.
        if (_uiState.value.otaState !is OtaUpgradeState.UpgradeSuccess) return
        // 清理OTA上下文
        otaManager.clearOtaReportContexts()
        _uiState.value =
            _uiState.value.copy(
                otaState = OtaUpgradeState.Idle
            )
    }

    // ══════════════════════════════════════════════════════════
    // Wi-Fi 连接相关方法
    // ══════════════════════════════════════════════════════════

    private fun connectToDeviceWifi(
        ssid: String,
        password: String
    ) {
        // The managers are looked up on each call and stored for cleanupWifiConnection and the
        // network callback.
        wifiManager = application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager = application.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Removes any timeout left from an earlier attempt, so only the latest attempt can time
        // out.
        wifiConnectTimeout?.let { mainHandler.removeCallbacks(it) }
        wifiConnectTimeout = Runnable {
            // Runs after 30 s but changes nothing once the state has moved past ConnectingWiFi.
            if (_uiState.value.otaState is OtaUpgradeState.ConnectingWiFi) {
                cleanupWifiConnection()
                _uiState.value =
                    _uiState.value.copy(
                        otaState =
                        OtaUpgradeState.Error(
                            errorMsg = "WiFi连接超时",
                            phase = OtaPhase.WIFI_CONNECT
                        )
                    )
            }
        }.also { mainHandler.postDelayed(it, WIFI_CONNECT_TIMEOUT_MS) }

        try {
            // Q is API 29. From there on, apps join a network through a NetworkRequest with a
            // WifiNetworkSpecifier instead of WifiConfiguration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectWifiAndroid10Plus(ssid, password)
            } else {
                connectWifiLegacy(ssid, password)
            }
        } catch (e: Exception) {
            // A synchronous exception from either path releases the binding and is shown as a
            // WIFI_CONNECT error.
            cleanupWifiConnection()
            _uiState.value =
                _uiState.value.copy(
                    otaState =
                    OtaUpgradeState.Error(
                        errorMsg = "WiFi连接异常: ${e.message}",
                        phase = OtaPhase.WIFI_CONNECT
                    )
                )
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    @Suppress("MissingPermission")
    private fun connectWifiAndroid10Plus(
        ssid: String,
        password: String
    ) {
        // The request asks for a Wi-Fi network with this SSID and WPA2 passphrase.
        val specifier =
            WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build()

        val request =
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build()

        wifiNetworkCallback =
            object : ConnectivityManager.NetworkCallback() {
                // The process binding makes later sockets in this process use the device network.
                // confirmWifiConnected is called 1 s after that.
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Clears the pending connect timeout.
                    wifiConnectTimeout?.let { mainHandler.removeCallbacks(it) }
                    connectivityManager?.bindProcessToNetwork(network)
                    Log.d(TAG, "WiFi连接成功")
                    mainHandler.postDelayed({
                        otaManager.confirmWifiConnected()
                    }, 1000)
                }

                // The framework calls this when no matching network appears within the request
                // timeout or the request cannot be fulfilled. The work is posted, so the state is
                // changed on the main thread.
                override fun onUnavailable() {
                    super.onUnavailable()
                    mainHandler.post {
                        wifiConnectTimeout?.let { mainHandler.removeCallbacks(it) }
                        cleanupWifiConnection()
                        _uiState.value =
                            _uiState.value.copy(
                                otaState =
                                OtaUpgradeState.Error(
                                    errorMsg = "WiFi连接失败",
                                    phase = OtaPhase.WIFI_CONNECT
                                )
                            )
                    }
                }
            }

        // The callback was assigned just above, so it is non-null here.
        connectivityManager?.requestNetwork(
            request,
            wifiNetworkCallback!!,
            WIFI_CONNECT_TIMEOUT_MS.toInt()
        )
    }

    @Suppress("DEPRECATION", "MissingPermission")
    private fun connectWifiLegacy(
        ssid: String,
        password: String
    ) {
        val wm = wifiManager ?: return
        // Wi-Fi is turned on before the network is added.
        wm.isWifiEnabled = true

        val conf =
            WifiConfiguration().apply {
                // WifiConfiguration expects quoted values for plain-text SSIDs and passphrases.
                this.SSID = "\"$ssid\""
                preSharedKey = "\"$password\""
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            }

        // addNetwork returns -1 when it fails; that case goes straight to an error without
        // scheduling a check.
        val netId = wm.addNetwork(conf)
        if (netId != -1) {
            wm.enableNetwork(netId, true)
            // The result is checked once, after 3 s. contains also matches the quoted form in
            // connectionInfo, e.g. a quoted Pen_7F contains Pen_7F.
            mainHandler.postDelayed({
                val info = wm.connectionInfo
                if (info?.ssid?.contains(ssid) == true) {
                    otaManager.confirmWifiConnected()
                } else {
                    cleanupWifiConnection()
                    _uiState.value =
                        _uiState.value.copy(
                            otaState =
                            OtaUpgradeState.Error(
                                errorMsg = "WiFi连接失败",
                                phase = OtaPhase.WIFI_CONNECT
                            )
                        )
                }
            }, 3000)
        } else {
            _uiState.value =
                _uiState.value.copy(
                    otaState =
                    OtaUpgradeState.Error(
                        errorMsg = "添加WiFi配置失败",
                        phase = OtaPhase.WIFI_CONNECT
                    )
                )
        }
    }

    /**
     * Can be called more than once: after the first call the callback is null, and later calls
     * only clear the process binding again.
     */
    private fun cleanupWifiConnection() {
        connectivityManager?.bindProcessToNetwork(null)
        // unregisterNetworkCallback throws for a callback that is not registered; runCatching
        // keeps that from escaping.
        wifiNetworkCallback?.let { callback ->
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
        wifiNetworkCallback = null
    }
}
