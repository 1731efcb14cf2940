/*
 * Drives the transfer of recordings from a recorder device to this app over the device's own Wi-Fi
 * hotspot, and publishes each step as a WiFiTransferState on transferState. Control passes from
 * startTransfer through BLE sync stop, a file-list query, hotspot start and two user confirmations
 * (confirmWifiConnect, then confirmFtpConnect) into connectFtp. From there, downloadNextFile pulls
 * one AudioFile at a time, and downloadFile fetches it on its own thread over a fresh FTP session,
 * saves it and deletes it from the device. Once the queue is empty the hotspot is switched off,
 * and any device files that FTP failed to delete are removed one by one over
 * recorderManager.removeFile before the Completed state. SDK events and timeouts are posted to
 * mainHandler, while the volatile isCancelled flag and the captured account generation let worker
 * threads and late callbacks give up when a run is abandoned or the account changes.
 */
package com.telvovex.app.presentation.screens.wifi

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
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.repository.BleRecordingPersistence
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.data.utils.TransferWakeLock
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.repository.IRecordingRepository
import com.telvovex.app.presentation.viewmodel.TransferPhase
import com.telvovex.app.presentation.viewmodel.WiFiTransferState
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.AudioDownMessage
import wy.android.vm.vmailib.message.BleAudioFileListMessage
import wy.android.vm.vmailib.message.BleFileDownloadMessage
import wy.android.vm.vmailib.message.CommandResultMessage
import wy.android.vm.vmailib.message.RemoveFileMessage
import wy.android.vm.vmailib.service.recorderManager

/**
 * WiFi FTP快传ViewModel
 * 通过设备WiFi热点以FTP方式下载录音文件
 */
@HiltViewModel
class WiFiTransferViewModel @Inject constructor(
    application: Application,
    internal val recordingRepository: IRecordingRepository,
    internal val transcriptionRepository: TranscriptionRepository,
    internal val backendApiClient: BackendApiClient
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "WiFiTransferViewModel"
        /**
         * The settings that point the FTP download at another address than the card's hotspot
         * (192.168.4.1:21), e.g. the simulated card on loopback; read on each connection.
         */
        internal const val FTP_HOST_PROPERTY = "telvovex.card.ftp.host"
        internal const val FTP_PORT_PROPERTY = "telvovex.card.ftp.port"
        private val FTP_HOST: String get() = System.getProperty(FTP_HOST_PROPERTY) ?: "192.168.4.1"
        /**
         * Both getters re-read the system property on every access, so a property set before
         * connectFtp or downloadFile takes effect on the next connection. Integer.getInteger
         * returns the default port when the property is missing or is not a valid integer.
         */
        private val FTP_PORT: Int get() = Integer.getInteger(FTP_PORT_PROPERTY, 21)
        /** FTP文件下载失败后的最大重试次数 */
        private const val MAX_FILE_RETRY = 1
        /**
         * Applies only to joining the hotspot network. The timeout posted in connectToDeviceWifi
         * acts only while the state is still WiFiStarted, so any later state change turns it into
         * a no-op.
         */
        private const val WIFI_CONNECT_TIMEOUT_MS = 30_000L
        /**
         * The same credentials are used by the probe login in connectFtp and by the separate login
         * for each file in downloadFile.
         */
        private const val FTP_USER = "admin"
        private const val FTP_PASSWORD = "admin"
        /** WiFi热点固定密码 */
        private const val WIFI_PASSWORD = "12345678"
    }

    /** WiFi热点关闭后的目标状态 */
    private data class StateAfterCloseWifi(
        val downloadedCount: Int,
        val failedCount: Int,
        val deleteFiles: Boolean
    )

    /**
     * Besides feeding the UI, the current state value gates the event handlers: each SDK callback
     * checks the state it expects and ignores events that arrive in any other state.
     */
    private val _transferState = MutableStateFlow<WiFiTransferState>(WiFiTransferState.GettingFileList)
    val transferState: StateFlow<WiFiTransferState> = _transferState.asStateFlow()

    private val application: Application = application
    /**
     * SDK event listeners, network callbacks and FTP worker threads post their follow-up work to
     * this main-looper handler, and every timeout is scheduled here so it can be removed by its
     * Runnable reference.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Acquired in startTransferForOwner and released on the error, completion and cancel paths, so
     * the device stays awake for the whole multi-minute run.
     */
    private val transferWakeLock = TransferWakeLock.fromContext(application)

    /** 待传输的文件列表 */
    private val pendingFiles = mutableListOf<AudioFile>()

    /** 已下载的文件名列表（用于后续删除） */
    private val downloadedFiles = mutableListOf<String>()

    /** 下载失败的文件 */
    private val failedFiles = mutableListOf<String>()

    /** 已保存但FTP删除失败的设备文件（热点关闭后经蓝牙删除） */
    private val undeletedFiles = mutableListOf<String>()

    /**
     * A linked set keeps the ids in insertion order and drops duplicate ids.
     * queueAutoUploadAfterWifiCleanup adds ids, startPendingAutoUploads drains them once the
     * hotspot is off, and cleanup discards them.
     */
    private val pendingAutoUploadRecordingIds = linkedSetOf<Long>()

    /** 当前设备WiFi SSID */
    private var currentDeviceSsid: String? = null

    /** FTP客户端 */
    private var ftpClient: FTPClient? = null

    /** FTP输入流 */
    private var ftpInputStream: InputStream? = null

    /** FTP输出流 */
    private var ftpOutputStream: FileOutputStream? = null

    /** 是否已取消 */
    @Volatile
    internal var isCancelled = false

    /** 超时 Runnable 引用，取消时可干净移除 */
    private var fileListTimeoutRunnable: Runnable? = null

    /** 启动传输的协程（防止重复启动） */
    private var transferStartJob: Job? = null

    /** 事件监听器是否已注册（防止重复注册） */
    private var listenersRegistered = false

    /**
     * Kept in fields so that cleanupWifiConnection can later unbind the process and unregister the
     * callback. They stay null until connectToDeviceWifi runs, so earlier cleanups skip both steps
     * through the null-safe calls.
     */
    private var wifiManager: WifiManager? = null
    private var connectivityManager: ConnectivityManager? = null
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /** 当前传输所属的用户ID，未登录时为 -1 */
    internal var transferOwnerUserId: Long = -1L

    /** 启动传输时的账号代次；账号切换后丢弃本次传输结果 */
    internal var transferAccountGeneration: Long? = null

    /**
     * Starts two collectors on the same sessionFlow when the ViewModel is created; they live as
     * long as viewModelScope.
     */
    init {
        // 登录会话失效时关闭设备WiFi热点
        viewModelScope.launch {
            // The hotspot-off command is sent only when this ViewModel switched the hotspot on, so
            // a logout at any other time sends nothing to the device.
            backendApiClient.sessionFlow.collect { session ->
                if (session == null && wifiHotspotOn) {
                    recorderManager.wifiOnOff(false)
                    wifiHotspotOn = false
                }
            }
        }
        // 账号切换时取消本次传输
        viewModelScope.launch { backendApiClient.sessionFlow.collect(WiFiTransferViewModelAccountCollector(this@WiFiTransferViewModel)) }
    }

    /** WiFi热点是否已开启（用于退出时自动关闭） */
    private var wifiHotspotOn = false

    /** 停止蓝牙同步超时任务 */
    private var stopSyncTimeoutRunnable: Runnable? = null

    /** WiFi连接超时任务 */
    private var wifiConnectTimeoutRunnable: Runnable? = null

    /** WiFi热点关闭后的目标状态 */
    private var stateAfterCloseWifi: StateAfterCloseWifi? = null

    /** 当前待删除的文件名 */
    private var pendingDeleteFile: String? = null

    /** 经蓝牙删除的设备文件总数 */
    private var deleteTotalCount = 0

    /**
     * 开始WiFi快传
     *
     * 流程：
     * 1. 停止蓝牙同步
     * 2. 从设备拉取文件列表
     * 3. 开启WiFi热点
     * 4. 用户确认后连接WiFi
     * 5. 连接FTP并下载文件
     * 6. 保存到数据库
     * 7. 关闭WiFi热点
     *
     * 启动前记录当前账号代次与用户ID；若在获取会话期间账号发生切换，则放弃本次启动。
     */
    fun startTransfer() {
        // Two guards stop a second hotspot start. The first covers a start coroutine that is still
        // fetching the session. The second covers a live run, meaning it is not cancelled, it has
        // a generation and its state is neither Completed nor Error. For example, a run in
        // Downloading with generation 5 makes this call return. After cancel() or
        // onDialogDismissed() the generation is null and the call passes.
        if (transferStartJob?.isActive == true) return
        if (!isCancelled && transferAccountGeneration != null
            && _transferState.value !is WiFiTransferState.Completed
            && _transferState.value !is WiFiTransferState.Error) {
            return // 防重复拉起热点
        }
        transferStartJob = viewModelScope.launch {
            // 获取会话前后账号代次不一致时放弃启动
            val capturedGen = backendApiClient.accountGeneration
            val capturedSession = backendApiClient.currentSession()
            // Without a session the owner is -1L. downloadFile later compares this value with the
            // owner of an already-stored recording of the same file.
            val capturedOwnerId = capturedSession?.userId ?: -1L
            if (capturedGen != backendApiClient.accountGeneration) return@launch
            transferOwnerUserId = capturedOwnerId
            transferAccountGeneration = capturedGen
            startTransferForOwner()
        }
    }

    /**
     * The order matters. isCancelled is reset first so that the step guards pass again, and the
     * per-run lists are emptied so that indexes and counts start from zero. Listeners are added
     * once, because their removal also resets the flag.
     */
    private fun startTransferForOwner() {
        isCancelled = false
        transferWakeLock.acquire()
        pendingFiles.clear()
        downloadedFiles.clear()
        failedFiles.clear()
        undeletedFiles.clear()
        pendingAutoUploadRecordingIds.clear()

        // 注册事件监听（仅注册一次）
        if (!listenersRegistered) {
            registerEventListeners()
            listenersRegistered = true
        }

        // 第一步：先停止 BLE 同步
        stopBleSyncBeforeWifi()
    }

    /**
     * WiFi启动前停止 BLE 同步
     * 发送停止同步命令，等待设备结束同步的事件或超时（3s）
     */
    private fun stopBleSyncBeforeWifi() {
        _transferState.value = WiFiTransferState.StoppingBleSync
        Log.d(TAG, "停止 BLE 同步，等待设备结束")

        // Processing continues in whichever comes first: bleFileDownloadListener seeing
        // STATUS_CANCELLED, or this 3000 ms timeout. Both check for StoppingBleSync, so the second
        // one finds a different state and does nothing, and the listener also removes this
        // Runnable.
        recorderManager.cancelBleDownload()

        // 超时 3s，防止设备不回复 finish
        val timeoutRunnable = Runnable {
            if (!isCancelled && _transferState.value is WiFiTransferState.StoppingBleSync) {
                Log.d(TAG, "停止 BLE 同步超时（3s），继续启动 WiFi")
                queryFileListAndStartWifi()
            }
        }
        stopSyncTimeoutRunnable = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, 3000)
    }

    /**
     * 查询文件列表并启动WiFi
     */
    private fun queryFileListAndStartWifi() {
        // The state must change before the query is sent, because bleAudioFileListListener accepts
        // the list only in GettingFileList. That same check makes the 10 s timeout harmless once
        // the list has arrived, and the listener also removes it through cancelTimeout.
        _transferState.value = WiFiTransferState.GettingFileList

        // 设置文件列表查询超时（10秒）
        val timeoutRunnable = Runnable {
            if (!isCancelled && _transferState.value is WiFiTransferState.GettingFileList) {
                Log.e(TAG, "文件列表查询超时")
                transferWakeLock.release()
                _transferState.value = WiFiTransferState.Error("文件列表查询超时，请重试", TransferPhase.GET_FILE_LIST)
            }
        }
        fileListTimeoutRunnable = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, 10_000)

        recorderManager.queryLocalAudioFiles()
    }

    private fun cancelStopSyncTimeout() {
        stopSyncTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        stopSyncTimeoutRunnable = null
    }

    /**
     * 取消传输
     */
    fun cancel() {
        // The generation is cleared so that a later startTransfer passes its guard. isCancelled
        // stops further steps on worker threads and in posted callbacks. cleanup also sends the
        // hotspot-off command if needed, and the final state is an Error with phase UNKNOWN.
        transferStartJob?.cancel()
        transferAccountGeneration = null
        isCancelled = true
        cancelTimeout()
        cleanup()
        unregisterEventListeners()
        transferWakeLock.release()
        _transferState.value = WiFiTransferState.Error("已取消传输", TransferPhase.UNKNOWN)
    }

    /**
     * 对话框关闭时调用：取消启动协程与超时回调并注销事件监听，
     * 不关闭热点也不清理WiFi连接。
     */
    fun onDialogDismissed() {
        // Setting isCancelled makes every pending posted callback and running download thread stop
        // at its next check. The wake lock, FTP client and hotspot flag are left as they are here.
        transferStartJob?.cancel()
        transferAccountGeneration = null
        isCancelled = true
        cancelTimeout()
        cancelStopSyncTimeout()
        unregisterEventListeners()
    }

    private fun cancelTimeout() {
        fileListTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        fileListTimeoutRunnable = null
    }

    /**
     * 启动WiFi热点
     * 开启结果由命令结果事件回调处理
     */
    private fun startWifiHotspot() {
        // The on/off answer arrives later as a CommandResultMessage and is handled by
        // handleWifiSwitchResult while the state is still WiFiStarting.
        if (isCancelled) return

        _transferState.value = WiFiTransferState.WiFiStarting

        // 通过SDK开启设备WiFi热点
        recorderManager.wifiOnOff(true)
    }

    /**
     * 处理WiFi开关命令结果
     * 用于等待WiFi热点开启或关闭完成
     */
    private fun handleWifiSwitchResult(result: CommandResultMessage) {
        // The same command result answers both the on and the off request, and the current state
        // decides which one it is. In WiFiStarting it is the switch-on answer, in ClosingWiFi it
        // is the switch-off answer, and in any other state it is ignored.
        if (isCancelled) return

        when (_transferState.value) {
            is WiFiTransferState.WiFiStarting -> {
                if (result.success) {
                    Log.d(TAG, "WiFi热点开启成功")
                    wifiHotspotOn = true

                    // 获取SSID（使用保存的或默认值）
                    val ssid = currentDeviceSsid ?: "AC"

                    _transferState.value = WiFiTransferState.WiFiReady(
                        ssid = ssid,
                        password = WIFI_PASSWORD,
                        fileCount = pendingFiles.size
                    )
                } else {
                    Log.e(TAG, "WiFi热点开启失败: ${result.errorMsg}")
                    transferWakeLock.release()
                    _transferState.value =
                        WiFiTransferState.Error("WiFi热点开启失败: ${result.errorMsg}", TransferPhase.WIFI_START)
                }
            }
            is WiFiTransferState.ClosingWiFi -> {
                // The pending completion is read before anything else. Its three cases are handled
                // below. With no undeleted files, the counts recorded at close are reported, for
                // example Completed(3, 1, 0). With undeleted files, the BLE delete loop runs first
                // and completeTransfer reports at its end. With no recorded completion, the live
                // list sizes are used.
                val pendingCompletion = stateAfterCloseWifi
                cleanupWifiConnection()
                transferWakeLock.release()
                if (pendingCompletion != null && !pendingCompletion.deleteFiles) {
                    Log.d(TAG, "WiFi热点已关闭，跳过删除设备文件")
                    _transferState.value = WiFiTransferState.Completed(
                        pendingCompletion.downloadedCount,
                        pendingCompletion.failedCount,
                        0
                    )
                    stateAfterCloseWifi = null
                    viewModelScope.launch { refreshRecordings() }
                } else if (pendingCompletion?.deleteFiles == true) {
                    // FTP未能删除的设备文件经蓝牙删除，删除完成后 completeTransfer
                    stateAfterCloseWifi = null
                    deleteNextFile()
                } else {
                    Log.d(TAG, "WiFi热点已关闭，WiFi快传完成")
                    _transferState.value = WiFiTransferState.Completed(
                        downloadedCount = downloadedFiles.size,
                        failedCount = failedFiles.size
                    )
                    stateAfterCloseWifi = null
                    viewModelScope.launch { refreshRecordings() }
                }
                // Auto-uploads start only now that the hotspot is off, whatever branch ran above.
                // Ids queued later are started from queueAutoUploadAfterWifiCleanup once the state
                // is Completed.
                startPendingAutoUploads()
            }
            else -> {}
        }
    }

    /**
     * 用户确认连接设备WiFi
     * 从WiFi就绪状态进入WiFi连接中状态
     */
    fun confirmWifiConnect() {
        // Accepted only from WiFiReady. After the first tap the state becomes WiFiStarted, so
        // repeated taps do not start a second network request.
        val currentState = _transferState.value
        if (currentState is WiFiTransferState.WiFiReady) {
            // 连接到设备WiFi热点
            _transferState.value = WiFiTransferState.WiFiStarted(
                ssid = currentState.ssid,
                password = currentState.password
            )
            connectToDeviceWifi(currentState.ssid, currentState.password)
        }
    }

    /**
     * 用户确认连接FTP
     * 进入FTP连接中状态，开始下载
     *
     * 同时强制使用IPv4协议栈
     */
    fun confirmFtpConnect() {
        // This JVM-wide property is set on every call, even when the state check below rejects the
        // call.
        System.setProperty("java.net.preferIPv4Stack", "true")
        // Only FTPConfirming is accepted here, the state both connection paths in
        // connectToDeviceWifi end in.
        if (_transferState.value is WiFiTransferState.FTPConfirming) {
            _transferState.value = WiFiTransferState.ConnectingFTP
            connectFtp()
        }
    }

    /**
     * 连接WiFi热点
     * Android 10+使用NetworkSpecifier，低版本使用WifiConfiguration
     */
    private fun connectToDeviceWifi(ssid: String, password: String) {
        if (isCancelled) return

        val wifiMgr = application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager = wifiMgr

        val connMgr = application.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = connMgr

        // On expiry, when the state is still WiFiStarted, the process is unbound, the callback is
        // unregistered, an Error is published and the device is told to switch its hotspot off.
        val timeoutRunnable = Runnable {
            if (_transferState.value is WiFiTransferState.WiFiStarted) {
                Log.e(TAG, "WiFi连接超时")
                cleanupWifiConnection()
                transferWakeLock.release()
                _transferState.value = WiFiTransferState.Error("WiFi连接超时，请检查设备是否开启热点", TransferPhase.WIFI_CONNECT)
                recorderManager.wifiOnOff(false)
            }
        }
        wifiConnectTimeoutRunnable = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, WIFI_CONNECT_TIMEOUT_MS)

        try {
            // On Q and later, the app asks the system for a Wi-Fi network matching this SSID and
            // WPA2 passphrase, and the outcome arrives in the callback below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+
                val specifier = WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build()

                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build()

                // The callback methods run off the main thread, so their state changes are posted
                // to mainHandler.
                wifiNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.d(TAG, "WiFi网络已连接")
                        // Clears the 30 s connect timeout posted above.
                        wifiConnectTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }

                        // 绑定进程到WiFi网络，确保FTP流量走WiFi
                        connMgr.bindProcessToNetwork(network)

                        // A 1000 ms delay passes before the state asks the user to confirm FTP.
                        // The isCancelled check drops the update if the run was abandoned in the
                        // meantime.
                        mainHandler.postDelayed({
                            // 等待用户确认后再连接FTP（confirmFtpConnect）
                            if (!isCancelled) _transferState.value = WiFiTransferState.FTPConfirming(ssid)
                        }, 1000)
                    }

                    override fun onUnavailable() {
                        Log.e(TAG, "WiFi网络连接失败")
                        mainHandler.post {
                            wifiConnectTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                            cleanupWifiConnection()
                            transferWakeLock.release()
                            _transferState.value = WiFiTransferState.Error("WiFi连接失败", TransferPhase.WIFI_CONNECT)
                            recorderManager.wifiOnOff(false)
                        }
                    }
                }

                // The callback is kept in wifiNetworkCallback so that cleanupWifiConnection can
                // unregister the request later.
                connMgr.requestNetwork(request, wifiNetworkCallback!!)
            } else { // Android 10以下使用旧方法
                val wifiManager = wifiManager
                if (wifiManager != null) {
                    // On older releases, Wi-Fi is switched on, and a WPA-PSK configuration is
                    // added with the SSID and key wrapped in double quotes, as WifiConfiguration
                    // expects for plain-text values. addNetwork returns -1 on failure, which leads
                    // to the Error below. This path does not bind the process to the network.
                    wifiManager.isWifiEnabled = true

                    val config = WifiConfiguration().apply {
                        SSID = "\"$ssid\""
                        preSharedKey = "\"$password\""
                        allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    }
                    val netId = wifiManager.addNetwork(config)

                    if (netId != -1) {
                        wifiManager.enableNetwork(netId, true)
                        // The 30 s connect timeout stays posted on this path, but once this 200 ms
                        // post moves the state to FTPConfirming, the timeout's WiFiStarted check
                        // fails and it does nothing.
                        mainHandler.postDelayed({
                            if (!isCancelled) _transferState.value = WiFiTransferState.FTPConfirming(ssid)
                        }, 200)
                        return
                    }
                }
                transferWakeLock.release()
                _transferState.value = WiFiTransferState.Error("WiFi连接失败", TransferPhase.WIFI_CONNECT)
                recorderManager.wifiOnOff(false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "WiFi连接异常: ${e.message}")
            transferWakeLock.release()
            _transferState.value = WiFiTransferState.Error("WiFi连接异常: ${e.message}", TransferPhase.WIFI_CONNECT)
            recorderManager.wifiOnOff(false)
        }
    }

    /**
     * 验证WiFi连接状态并连接FTP
     * 确保进程已绑定到WiFi网络后再连接FTP
     */
    private fun verifyAndConnectFtp() {
        if (isCancelled) return

        try {
            // 进程已通过NetworkCallback的bindProcessToNetwork绑定到WiFi
            // 直接连接FTP即可
            _transferState.value = WiFiTransferState.ConnectingFTP
            connectFtp()
        } catch (e: Exception) {
            Log.e(TAG, "验证WiFi连接异常: ${e.message}")
            cleanupWifiConnection()
            transferWakeLock.release()
            _transferState.value = WiFiTransferState.Error("WiFi连接异常", TransferPhase.WIFI_CONNECT)
            recorderManager.wifiOnOff(false)
        }
    }

    /**
     * 连接FTP服务器
     * 连接并登录成功后开始下载
     *
     * @param retryCount 内部重试计数，初始为0，最多重试1次（合计2轮连接尝试）。
     * 重试耗尽后关闭热点并清理资源。
     */
    private fun connectFtp(retryCount: Int = 0) {
        // Network I/O runs on a new thread because Android rejects sockets on the main thread.
        // This session only proves that the server accepts a positive reply and the login. Files
        // are fetched over their own connections in downloadFile, and this client is kept in
        // ftpClient only so that it can be closed later.
        if (isCancelled) return

        _transferState.value = WiFiTransferState.ConnectingFTP

        // 在后台线程连接FTP
        Thread {
            var client: FTPClient? = null
            try {
                client = FTPClient()
                client.connectTimeout = 15000
                client.connect(FTP_HOST, FTP_PORT)
                Log.e(TAG, "FTP_HOST: $FTP_HOST     FTP_PORT: $FTP_PORT ")
                val replyCode = client.replyCode
                if (!FTPReply.isPositiveCompletion(replyCode)) {
                    Log.e(TAG, "FTP 服务器拒绝连接: $replyCode")
                    throw IOException("FTP 服务器拒绝连接: $replyCode")
                }

                val loggedIn = client.login(FTP_USER, FTP_PASSWORD)
                if (!loggedIn) {
                    throw IOException("FTP 登录失败")
                }

                Log.d(TAG, "FTP 登录成功")
                client.setFileType(FTPClient.BINARY_FILE_TYPE)
                client.enterLocalPassiveMode()
                ftpClient = client

                // 连接成功，开始下载文件
                mainHandler.post {
                    if (!isCancelled) {
                        downloadNextFile()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "FTP连接失败: ${e.message}")
                try {
                    client?.disconnect()
                } catch (ignored: Exception) {
                    // 忽略断开连接时的异常
                }
                // 第一轮失败则重试1次，第二轮失败则退出清理
                if (retryCount == 0) {
                    Log.d(TAG, "FTP连接失败，准备重试...")
                    mainHandler.postDelayed({
                        if (!isCancelled) {
                            connectFtp(retryCount + 1)
                        }
                    }, 1000)
                } else {
                    mainHandler.post {
                        cleanup()
                        transferWakeLock.release()
                        _transferState.value = WiFiTransferState.Error(
                            "FTP连接失败: ${e.message}",
                            TransferPhase.FTP_CONNECT,
                        )
                        recorderManager.wifiOnOff(false)
                    }
                }
            }
        }.start()
    }

    /**
     * 下载下一个文件
     */
    private fun downloadNextFile() {
        // Called on the main looper after connectFtp and after each file ends. An empty queue at
        // entry, including an empty queue on the first call, goes straight to closing the hotspot.
        if (isCancelled) return

        if (pendingFiles.isEmpty()) {
            // 当前没有待下载文件，直接关闭WiFi并完成传输
            finishDownloadAndCloseWifi()
            return
        }

        // The index is the number of finished files plus one. Example with 5 files, 2 downloaded,
        // 1 failed and 2 queued: after removeAt, 1 remains, so the index is 2+1+1=4 and the total
        // is 2+1+1+1=5.
        val audioFile = pendingFiles.removeAt(0)
        val currentIndex = downloadedFiles.size + failedFiles.size + 1
        val totalFiles = downloadedFiles.size + failedFiles.size + pendingFiles.size + 1

        _transferState.value = WiFiTransferState.Downloading(
            currentIndex = currentIndex,
            totalCount = totalFiles,
            currentFileName = audioFile.fileName,
            currentProgress = 0
        )

        downloadFile(audioFile)
    }

    /**
     * 下载单个文件
     *
     * @param audioFile 待下载文件
     * @param retryCount 已重试次数（内部递归使用）
     */
    private fun downloadFile(audioFile: AudioFile, retryCount: Int = 0) {
        if (isCancelled) return

        // This is the app-specific external Music directory, and it is null when external storage
        // is unavailable. In that case, and when the staging file cannot be created, the file is
        // counted as failed without a retry.
        val downloadDir = application.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        if (downloadDir == null) {
            Log.e(TAG, "获取下载目录失败")
            failedFiles.add(audioFile.fileName)
            downloadNextFile()
            return
        }

        if (!downloadDir.exists()) downloadDir.mkdirs()
        val localFile: File
        try {
            localFile = BleRecordingPersistence.createStagingFile(downloadDir, audioFile.fileName)
        } catch (error: Exception) {
            failedFiles.add(audioFile.fileName)
            downloadNextFile()
            return
        }

        // 记录本次传输所属的用户与账号代次，下载过程中账号切换则丢弃结果
        val capturedOwnerUserId = transferOwnerUserId
        val capturedGen = transferAccountGeneration
        // Each file and each retry gets a fresh FTPClient with a 15 s connect timeout and a 30 s
        // data timeout. A stall longer than the data timeout makes a read throw
        // SocketTimeoutException, which the catch below handles.
        Thread {
            // 创建新的FTP连接用于下载
            val downloadFtpClient = FTPClient()
            downloadFtpClient.connectTimeout = 15000
            downloadFtpClient.setDataTimeout(30000)

            var downloadInputStream: InputStream? = null
            var downloadOutputStream: FileOutputStream? = null

            /** 断开FTP连接并删除本地暂存文件 */
            fun cleanupFtpAndLocal() {
                try {
                    if (downloadFtpClient.isConnected) {
                        downloadFtpClient.disconnect()
                    }
                } catch (ignored: Exception) {
                }
                localFile.delete()
            }

            fun postNextDownload() {
                mainHandler.post { downloadNextFile() }
            }

            /** 登出并断开FTP，记录断开异常 */
            fun logoutFtp() {
                try {
                    downloadFtpClient.logout()
                    downloadFtpClient.disconnect()
                } catch (e: Exception) {
                    Log.e(TAG, "FTP断开异常: ${e.message}")
                }
            }

            try {
                // runBlocking is acceptable here because this is a worker thread. A stored
                // recording of the same file owned by another user makes the file fail without
                // downloading; for example, owner 9 against a captured owner of 7. A recording
                // with the same owner, or no stored recording, continues.
                val existing: RecordingFile? = runBlocking { findExistingRecording(audioFile) }
                if (existing != null && existing.ownerUserId != capturedOwnerUserId) {
                    failedFiles.add(audioFile.fileName)
                    cleanupFtpAndLocal()
                    postNextDownload()
                    return@Thread
                }
                // If the run was cancelled or the account generation moved before any network
                // work, the file is skipped without being counted as downloaded or failed, and the
                // next call finds isCancelled and stops if the run was cancelled.
                if (isCancelled
                    || capturedGen == null
                    || capturedGen != backendApiClient.accountGeneration
                ) {
                    cleanupFtpAndLocal()
                    postNextDownload()
                    return@Thread
                }

                downloadFtpClient.connect(FTP_HOST, FTP_PORT)

                val replyCode = downloadFtpClient.replyCode
                if (!FTPReply.isPositiveCompletion(replyCode)) {
                    Log.e(TAG, "FTP 服务器拒绝连接: ${audioFile.fileName}, 返回码: $replyCode")
                    // failOrRetry runs before this thread disconnects. It either starts the retry
                    // thread directly or posts the next file, and only after that does this thread
                    // close its client and delete its staging file.
                    failOrRetry(audioFile, localFile, retryCount, "FTP 服务器拒绝连接: $replyCode")
                    cleanupFtpAndLocal()
                    return@Thread
                }

                val loggedIn = downloadFtpClient.login(FTP_USER, FTP_PASSWORD)
                if (!loggedIn) {
                    Log.e(TAG, "FTP 登录失败: ${audioFile.fileName}")
                    failOrRetry(audioFile, localFile, retryCount, "FTP 登录失败")
                    cleanupFtpAndLocal()
                    return@Thread
                }

                Log.d(TAG, "FTP 登录成功")
                downloadFtpClient.setFileType(FTPClient.BINARY_FILE_TYPE)
                downloadFtpClient.enterLocalPassiveMode()

                // 使用 retrieveFileStream 获取输入流
                val remotePath = "/${audioFile.fileName}"
                // retrieveFileStream returns null when the server refuses to open the transfer,
                // and the reply code read right after it is logged and passed into the retry
                // reason.
                val inputStream = downloadFtpClient.retrieveFileStream(remotePath)
                downloadInputStream = inputStream

                if (inputStream == null) {
                    Log.e(TAG, "无法获取文件输入流: ${audioFile.fileName}, FTP返回码: ${downloadFtpClient.replyCode}")
                    failOrRetry(audioFile, localFile, retryCount, "无法获取文件输入流, 返回码: ${downloadFtpClient.replyCode}")
                    cleanupFtpAndLocal()
                    return@Thread
                }

                // 从输入流读取数据写入本地文件
                val outputStream = FileOutputStream(localFile)
                downloadOutputStream = outputStream

                var totalBytesRead: Long = 0
                val fileSize = audioFile.fileSize
                val bufferSize = 8192
                val buffer = ByteArray(bufferSize)

                var bytesRead = inputStream.read(buffer)
                while (bytesRead != -1) {
                    // The check runs once per 8192-byte chunk, so a cancellation or an account
                    // switch stops the copy within one buffer and the partial file is deleted.
                    if (isCancelled
                        || capturedGen == null
                        || capturedGen != backendApiClient.accountGeneration
                    ) {
                        // 已取消或账号已切换：放弃本文件，继续下一个
                        inputStream.close()
                        cleanupFtpAndLocal()
                        postNextDownload()
                        return@Thread
                    }
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead

                    // 计算进度
                    val progress = if (fileSize > 0) {
                        ((totalBytesRead * 100) / fileSize).toInt()
                    } else {
                        0
                    }

                    val currentIdx = downloadedFiles.size + failedFiles.size + 1
                    val totalFiles = downloadedFiles.size + failedFiles.size + pendingFiles.size + 1

                    // One progress update is posted per chunk, and the file counts are recomputed
                    // each time because other lists may have changed.
                    mainHandler.post(WiFiTransferProgressReport(this, currentIdx, totalFiles, audioFile, progress))

                    bytesRead = inputStream.read(buffer)
                }

                // 关闭流并完成传输
                outputStream.flush()
                outputStream.close()
                inputStream.close()

                // 完成文件传输收尾
                val completed = downloadFtpClient.completePendingCommand()
                Log.d(TAG, "文件下载成功: ${audioFile.fileName}, 大小: ${localFile.length()}, 传输成功: $completed")

                if (completed && localFile.length() > 0) {
                    // 大小校验：实际小于期望，或超出期望超过512字节时视为异常，重试或标记失败
                    val actualSize = localFile.length()
                    val sizeDiff = actualSize - fileSize
                    // With an expected size of 1,000,000, an actual size of 999,999 fails,
                    // 1,000,300 passes with a logged surplus of 300, and 1,000,600 fails. When the
                    // listed size is 0, the check is skipped.
                    if (fileSize > 0 && (actualSize < fileSize || sizeDiff > 512L)) {
                        Log.e(TAG, "文件大小校验失败: ${audioFile.fileName}, 期望: $fileSize, 实际: $actualSize, 差值: $sizeDiff")
                        logoutFtp()
                        failOrRetry(
                            audioFile, localFile, retryCount,
                            "大小校验失败: 期望 $fileSize, 实际 $actualSize"
                        )
                        cleanupFtpAndLocal()
                        return@Thread
                    }
                    if (sizeDiff > 0) {
                        // 实际略大于期望（不超过512字节），记录差值后正常继续落库
                        Log.d(TAG, "文件大小校验通过（含补包）: ${audioFile.fileName}, 期望: $fileSize, 实际: $actualSize, 补包: $sizeDiff 字节")
                    }

                    // 已取消或账号已切换：放弃保存
                    if (isCancelled
                        || capturedGen != backendApiClient.accountGeneration
                    ) {
                        cleanupFtpAndLocal()
                        postNextDownload()
                        return@Thread
                    }

                    val saved = runBlocking {
                        saveDownloadedFile(localFile, audioFile, capturedOwnerUserId)
                    }
                    // Once saved, the file counts as downloaded and the device copy is deleted
                    // over this same session. A false result or an exception (through runCatching)
                    // puts the name in undeletedFiles for BLE removal after the hotspot closes. A
                    // failed save counts as failed and is not retried.
                    if (saved) {
                        downloadedFiles.add(audioFile.fileName)
                        if (!isCancelled && capturedGen == backendApiClient.accountGeneration) {
                            // 已保存：删除设备上的文件，失败时继续
                            val deleted = runCatching {
                                downloadFtpClient.deleteFile("/${audioFile.fileName}")
                            }.getOrDefault(false)
                            if (deleted) {
                                Log.d(TAG, "FTP删除设备文件成功: ${audioFile.fileName}")
                            } else {
                                Log.w(TAG, "FTP删除设备文件失败(继续): ${audioFile.fileName}")
                                undeletedFiles.add(audioFile.fileName)
                            }
                            logoutFtp()
                        }
                    } else {
                        failedFiles.add(audioFile.fileName)
                    }

                    cleanupFtpAndLocal()
                    postNextDownload()
                } else {
                    Log.e(TAG, "文件下载失败: ${audioFile.fileName}, 传输成功=$completed, 大小=${localFile.length()}")
                    logoutFtp()
                    // 传输收尾失败走重试/最终失败
                    failOrRetry(audioFile, localFile, retryCount,
                        "传输收尾失败: completePendingCommand=$completed, 大小=${localFile.length()}")
                    cleanupFtpAndLocal()
                }

            } catch (e: SocketTimeoutException) {
                Log.e(TAG, "下载文件超时: ${audioFile.fileName}, 已传输 ${localFile.length()}/${audioFile.fileSize} 字节, ${e.message}", e)
                try {
                    downloadFtpClient.logout()
                    downloadFtpClient.disconnect()
                } catch (ignored: Exception) {}
                failOrRetry(audioFile, localFile, retryCount, "数据超时(30秒无数据)")
                cleanupFtpAndLocal()
            } catch (e: Exception) {
                Log.e(TAG, "下载文件异常: ${audioFile.fileName}: ${e.message}", e)
                try {
                    downloadFtpClient.logout()
                    downloadFtpClient.disconnect()
                } catch (ignored: Exception) {}
                failOrRetry(audioFile, localFile, retryCount, "异常: ${e.message}")
                cleanupFtpAndLocal()
            } finally {
                // 关闭下载流
                try { downloadOutputStream?.close() } catch (ignored: Exception) {}
                try { downloadInputStream?.close() } catch (ignored: Exception) {}
            }
        }.start()
    }

    /** 主线程上更新当前文件的下载进度（WiFiTransferProgressReport 投递） */
    internal fun onFileTransferProgress(index: Int, total: Int, audioFile: AudioFile, progress: Int) {
        // Progress can exceed 100 while reading a file that is up to 512 bytes larger than its
        // listed size, so the value is clamped before it is shown.
        if (isCancelled) return
        _transferState.value = WiFiTransferState.Downloading(
            currentIndex = index,
            totalCount = total,
            currentFileName = audioFile.fileName,
            currentProgress = progress.coerceIn(0, 100)
        )
    }

    /**
     * 下载失败时：删除不完整文件并决策重试还是标记最终失败
     *
     * - retryCount < MAX_FILE_RETRY：删除文件后重试下载
     * - 否则：标记该文件最终失败，继续下一个文件
     *
     * @param audioFile 下载失败的文件
     * @param localFile 本地保存路径（用于清理）
     * @param retryCount 当前已重试次数
     * @param reason 失败原因（用于日志）
     */
    private fun failOrRetry(audioFile: AudioFile, localFile: File, retryCount: Int, reason: String) {
        // 无论是否重试，都先清理不完整文件
        localFile.delete()

        // With MAX_FILE_RETRY at 1, the first failure (retryCount 0) retries with 1, and a failure
        // on that retry fails finally because 1 < 1 is false. The retry starts from the failing
        // worker thread, while the move to the next file is posted to the main looper.
        if (retryCount < MAX_FILE_RETRY) {
            Log.d(TAG, "重试下载: ${audioFile.fileName} (第${retryCount + 1}次重试, 原因: $reason)")
            downloadFile(audioFile, retryCount + 1)
        } else {
            Log.e(TAG, "下载文件最终失败: ${audioFile.fileName}, 原因: $reason")
            failedFiles.add(audioFile.fileName)
            // 继续下载下一个文件
            mainHandler.post { downloadNextFile() }
        }
    }

    /**
     * WiFi传输完成后关闭WiFi热点
     */
    private fun closeWifiAndFinish() {
        // The flag is cleared at once so that a later cleanup does not send a second off command.
        // The device's answer arrives in handleWifiSwitchResult while the state is ClosingWiFi.
        if (isCancelled) return

        // 关闭WiFi热点，结果由命令结果事件处理
        _transferState.value = WiFiTransferState.ClosingWiFi
        recorderManager.wifiOnOff(false)
        wifiHotspotOn = false
    }

    /**
     * 下载完成后关闭FTP连接，关闭WiFi
     */
    private fun finishDownloadAndCloseWifi() {
        if (isCancelled) return

        // The counts are frozen into stateAfterCloseWifi before the hotspot is closed.
        // deleteTotalCount fixes the total that the BLE delete progress is measured against.
        closeFtpClientInBackground(ftpClient)
        ftpClient = null
        deleteTotalCount = undeletedFiles.size
        stateAfterCloseWifi = StateAfterCloseWifi(downloadedFiles.size, failedFiles.size, undeletedFiles.isNotEmpty())
        closeWifiAndFinish()
    }

    /** 在后台线程登出并断开FTP连接 */
    private fun closeFtpClientInBackground(client: FTPClient?) {
        if (client == null) return
        Thread {
            try { client.logout() } catch (e: Exception) { Log.e(TAG, "FTP断开异常: ${e.message}") }
            try { client.disconnect() } catch (e: Exception) { Log.e(TAG, "FTP断开异常: ${e.message}") }
        }.start()
    }

    /**
     * 删除设备文件
     */
    private fun deleteNextFile() {
        // Runs after the hotspot is off. Each call removes one file through the SDK, and the
        // RemoveFileMessage result comes back through handleRemoveFileResult, which calls this
        // again until the list is empty.
        if (isCancelled) {
            completeTransfer()
            return
        }

        if (undeletedFiles.isEmpty()) {
            completeTransfer()
            return
        }

        val fileToDelete = undeletedFiles.removeAt(0)
        pendingDeleteFile = fileToDelete

        // With 3 undeleted files, the first call leaves 2 in the list, so the display shows index
        // 3-2=1 of 3.
        val currentIndex = deleteTotalCount - undeletedFiles.size
        val totalFiles = deleteTotalCount

        _transferState.value = WiFiTransferState.DeletingFiles(
            currentIndex = currentIndex,
            totalCount = totalFiles,
            currentFileName = fileToDelete
        )

        recorderManager.removeFile(fileToDelete)
    }

    /**
     * 处理删除文件结果
     */
    private fun handleRemoveFileResult(success: Boolean) {
        // A failed delete is only logged and the loop moves on, so the run still completes. A
        // cancellation part-way through also ends in Completed.
        if (isCancelled) {
            completeTransfer()
            return
        }

        if (success) {
            Log.d(TAG, "删除文件成功: $pendingDeleteFile")
        } else {
            Log.e(TAG, "删除文件失败: $pendingDeleteFile")
        }

        pendingDeleteFile = null
        deleteNextFile()
    }

    /**
     * 完成传输
     */
    private fun completeTransfer() {
        // The counts come from the live lists, and this two-argument Completed is published after
        // the network is unbound and the wake lock is released.
        Log.d(TAG, "WiFi快传完成，成功: ${downloadedFiles.size}，失败: ${failedFiles.size}")
        transferWakeLock.release()
        cleanupWifiConnection()
        _transferState.value = WiFiTransferState.Completed(
            downloadedCount = downloadedFiles.size,
            failedCount = failedFiles.size
        )
        // 刷新录音列表
        viewModelScope.launch {
            refreshRecordings()
        }
        startPendingAutoUploads()
    }

    /**
     * 保存录音到数据库，成功后加入WiFi完成后的自动上传队列
     */
    internal suspend fun saveRecordingToDatabase(
        localFile: File,
        audioFile: AudioFile,
        ownerUserId: Long
    ): Boolean = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Any exception becomes false, which makes downloadFile count
        // the file as failed.
        try {
            // Builds the record, persists it and queues its auto-upload; false when not saved.
            saveRecordingToDatabaseBody(audioFile, localFile, ownerUserId)
        } catch (e: Exception) {
            Log.e(TAG, "保存录音失败: ${e.message}")
            false
        }
    }

    /** 将录音加入WiFi快传完成后的自动上传队列 */
    internal fun queueAutoUploadAfterWifiCleanup(fileId: Long) {
        // Ids of zero or less are ignored. The add is posted to the main looper, where the set is
        // otherwise read and cleared. If the run is already Completed, the drain at hotspot close
        // has already happened, so uploading starts at once.
        if (fileId <= 0L) return
        mainHandler.post {
            pendingAutoUploadRecordingIds.add(fileId)
            Log.d(TAG, "录音已加入WiFi完成后自动上传队列: id=$fileId")
            if (_transferState.value is WiFiTransferState.Completed) startPendingAutoUploads()
        }
    }

    private fun startPendingAutoUploads() {
        // The set is copied and cleared before launching, so an id queued again later is not
        // uploaded twice from this batch. Each id runs in its own try, so one failure does not
        // stop the others.
        val ids = pendingAutoUploadRecordingIds.toList()
        pendingAutoUploadRecordingIds.clear()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            ids.forEach { recordingId ->
                try {
                    startPendingAutoUploads(listOf(recordingId))
                } catch (e: Exception) {
                    Log.e(TAG, "自动上传失败: id=$recordingId, ${e.message}")
                }
            }
        }
    }

    /**
     * 刷新录音列表
     */
    private suspend fun refreshRecordings() {
        // Reads the first emission of all recordings on IO and only logs the count. Errors are
        // logged and not shown to the user.
        withContext(Dispatchers.IO) {
            try {
                val allRecordings = recordingRepository.getAllRecordings().first()
                Log.d(TAG, "刷新录音列表，当前文件数: ${allRecordings.size}")
            } catch (e: Exception) {
                Log.e(TAG, "刷新录音列表失败: ${e.message}")
            }
        }
    }

    /**
     * 清理传输资源
     *
     * 关闭仍开启的WiFi热点、解除网络绑定，并关闭FTP流与连接。
     */
    private fun cleanup() {
        // isCancelled is set first so that running download threads and queued callbacks stop at
        // their next check. The hotspot-off command is sent only when this ViewModel still
        // believes the hotspot is on.
        isCancelled = true
        transferWakeLock.release()
        cancelStopSyncTimeout()
        pendingAutoUploadRecordingIds.clear()

        // 如果WiFi热点还开着，自动关闭
        if (wifiHotspotOn) {
            recorderManager.wifiOnOff(false)
            wifiHotspotOn = false
        }

        cleanupWifiConnection()

        try {
            ftpInputStream?.close()
            ftpOutputStream?.close()
        } catch (e: Exception) {
            Log.e(TAG, "FTP清理异常: ${e.message}")
        }
        // logout and disconnect do network I/O, while cleanup runs on the main thread, so the
        // client is closed on a separate thread and the field is cleared at once.
        closeFtpClientInBackground(ftpClient)
        ftpClient = null
        ftpInputStream = null
        ftpOutputStream = null
    }

    /**
     * 解除WiFi网络绑定并注销网络回调
     */
    private fun cleanupWifiConnection() {
        // 先解除进程对WiFi网络的绑定
        try {
            // Passing null restores default routing for the whole process. Without it, later app
            // traffic would keep going to the hotspot network.
            connectivityManager?.bindProcessToNetwork(null)
            Log.d(TAG, "已解除网络绑定")
        } catch (e: Exception) {
            Log.e(TAG, "解除网络绑定异常: ${e.message}")
        }

        // 注销WiFi网络回调
        wifiNetworkCallback?.let {
            try {
                connectivityManager?.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.e(TAG, "WiFi网络回调注销异常: ${e.message}")
            }
        }

        wifiNetworkCallback = null
    }

    /**
     * 注册事件监听器
     */
    private fun registerEventListeners() {
        // The listeners are stored as fields so that the same instances can be handed to
        // removeEventListener.
        recorderManager.addEventListener(VMPenEventType.BleAudioFileListEvent, bleAudioFileListListener)
        recorderManager.addEventListener(VMPenEventType.CommandResultEvent, commandResultListener)
        recorderManager.addEventListener(VMPenEventType.AudioFileDownEvent, audioDownListener)
        recorderManager.addEventListener(VMPenEventType.RemoveFileEvent, removeFileListener)
        recorderManager.addEventListener(VMPenEventType.BleFileDownloadEvent, bleFileDownloadListener)
    }

    /**
     * 注销事件监听器
     */
    private fun unregisterEventListeners() {
        try {
            recorderManager.removeEventListener(bleAudioFileListListener)
            recorderManager.removeEventListener(commandResultListener)
            recorderManager.removeEventListener(audioDownListener)
            recorderManager.removeEventListener(removeFileListener)
            recorderManager.removeEventListener(bleFileDownloadListener)
        } catch (e: Exception) {
            Log.e(TAG, "注销事件监听异常: ${e.message}")
        }
        // Reset so that the next startTransferForOwner adds the listeners again after a dismiss,
        // cancel or clear.
        listenersRegistered = false
    }

    /** 音频文件列表事件监听器 */
    private val bleAudioFileListListener = EventListener<VMPenEventType> { event ->
        if (event is BleAudioFileListMessage) {
            // SDK events are moved to the main looper. The list is accepted only during
            // GettingFileList, so a list that arrives after the timeout or after a cancel is
            // ignored. A non-empty list replaces the queue, cancels the timeout and starts the
            // hotspot.
            mainHandler.post {
                if (isCancelled) return@post
                // 只在获取文件列表状态下处理
                if (_transferState.value !is WiFiTransferState.GettingFileList) return@post

                val files = event.audioFiles
                if (!files.isEmpty()) {
                    Log.d(TAG, "获取到 ${files.size} 个文件")
                    pendingFiles.clear()
                    pendingFiles.addAll(files)

                    // 获取设备名称作为SSID
                    val ssid = recorderManager.currentDeviceName ?: "AC"
                    currentDeviceSsid = ssid
                    Log.d(TAG, "开始WiFi快传，WiFi SSID: $ssid, 文件数: ${files.size}")
                    files.forEachIndexed { index, audioFile ->
                        Log.d(TAG, "文件[$index]: 名称=${audioFile.fileName}, 大小=${audioFile.fileSize}字节, 时长=${audioFile.duration}秒, 时间戳=${audioFile.timestamp}")
                    }

                    cancelTimeout()
                    startWifiHotspot()
                } else {
                    // An empty device list ends the run here with an Error in the GET_FILE_LIST
                    // phase, after the list timeout and the wake lock are released.
                    cancelTimeout()
                    transferWakeLock.release()
                    _transferState.value =
                        WiFiTransferState.Error("设备中没有音频文件", TransferPhase.GET_FILE_LIST)
                }
            }
        }
    }

    /** 命令结果事件监听器 */
    private val commandResultListener = EventListener<VMPenEventType> { event ->
        if (event is CommandResultMessage) {
            Log.d(TAG, ">>> CommandResult事件到达: cmd=0x${String.format("%02X", event.cmd)}, success=${event.success}, 当前状态=${_transferState.value}")
            mainHandler.post {
                // Only this one command code is handled; every other command result is dropped.
                when (event.cmd) {
                    0x87 -> handleWifiSwitchResult(event)
                    else -> {}
                }
            }
        }
    }

    /** 录音文件下载事件监听器 */
    private val audioDownListener = EventListener<VMPenEventType> { event ->
        if (event is AudioDownMessage) {
            mainHandler.post {
                handleAudioDownEvent(event)
            }
        }
    }

    /** 删除文件事件监听器 */
    private val removeFileListener = EventListener<VMPenEventType> { event ->
        if (event is RemoveFileMessage) {
            mainHandler.post {
                handleRemoveFileResult(event.success)
            }
        }
    }

    /** BLE 文件下载状态事件监听器 */
    private val bleFileDownloadListener = EventListener<VMPenEventType> { event ->
        if (event is BleFileDownloadMessage) {
            // Only the cancelled status matters, and only while StoppingBleSync. It ends the 3 s
            // wait early and removes that timeout before the list query.
            if (event.status == BleFileDownloadMessage.STATUS_CANCELLED) {
                mainHandler.post {
                    if (isCancelled) return@post
                    if (_transferState.value is WiFiTransferState.StoppingBleSync) {
                        Log.d(TAG, "设备已结束 BLE 同步，继续启动 WiFi")
                        cancelStopSyncTimeout()
                        queryFileListAndStartWifi()
                    }
                }
            }
        }
    }

    private fun handleAudioDownEvent(msg: AudioDownMessage) {
        // WiFi快传不处理此事件
    }

    /**
     * cleanup stops the threads and closes the hotspot. The listeners are then removed so the SDK
     * no longer holds references to this ViewModel once it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        cleanup()
        unregisterEventListeners()
    }
}
