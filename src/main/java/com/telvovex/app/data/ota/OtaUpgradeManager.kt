/*
 * Drives an over-the-air firmware upgrade of a device reached through the recorderManager SDK. It
 * runs a battery and file-sync preflight, downloads every firmware file over HTTP and uploads them
 * over FTP, then hands over to an upgrade flow object that sends commands, waits for a reboot and
 * reconnects. SDK events arrive on listeners that re-post to the main looper, where they feed
 * either the preflight or the flow; download and upload run on their own threads and post their
 * results back. A generation counter is raised on every start, error, completion, cancel and
 * cleanup, and each background task and delayed runnable captures it so that work from an
 * abandoned attempt is dropped. A wake lock is acquired once the preflight starts and released by
 * every ending path.
 */
package com.telvovex.app.data.ota

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.telvovex.app.data.utils.TransferWakeLock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.CommandResultMessage
import wy.android.vm.vmailib.message.ElectricMessage
import wy.android.vm.vmailib.message.FirmwareMessage
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.message.ScanMessage
import wy.android.vm.vmailib.service.recorderManager

/**
 * OTA 升级管理器
 *
 * 流程：预检（BLE 连接、电量、文件同步）→ 下载固件 → 通过 SDK 的 upgradeByFtp 触发升级
 * → FTP 上传固件 → 升级流程（发送升级命令、等待重启、重连）。
 */
class OtaUpgradeManager(
    private val context: Context,
    private val bleConnectionChecker: () -> Boolean = IsBleConnectedReference(recorderManager),
    private val providedOtaWakeLock: TransferWakeLock? = null,
) {

    companion object {
        private const val TAG = "OtaUpgradeManager"
        /**
         * Step, in percent, between status-1 reports sent through onReportOtaProgress; its
         * negative is each report context's starting lastReportedProgress.
         */
        private const val PROGRESS_REPORT_MILESTONE = 25

        /**
         * Double-checked locking: the unsynchronized read serves the common case, and the second
         * read inside the lock stops two threads from both building an instance. Only the
         * application context is stored, so the singleton does not keep an Activity alive.
         */
        fun getInstance(context: Context): OtaUpgradeManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: OtaUpgradeManager(context.applicationContext).also { INSTANCE = it }
            }

        /**
         * Volatile so that a thread taking the unsynchronized path still sees a fully published
         * instance.
         */
        @Volatile
        private var INSTANCE: OtaUpgradeManager? = null

        /** 主固件 FTP 上传文件名 */
        private const val FTP_UPLOAD_FILENAME = "94TOta.bin"

        /** 副固件 FTP 上传文件名 */
        private const val SECONDARY_FIRMWARE_FILENAME = "pyOta.bin"

        /** FTP 上传的固件文件名列表，顺序固定。 */
        private val FIRMWARE_UPLOAD_FILENAMES = listOf(
            FTP_UPLOAD_FILENAME,
            SECONDARY_FIRMWARE_FILENAME,
        )

        const val BLE_NOT_CONNECTED_MESSAGE = "请先连接设备后再升级"
    }

    /**
     * Per-firmware reporting target: the task and device ids from the update item, plus the last
     * progress value at which a milestone was reported.
     */
    data class OtaReportContext(
        val taskId: Long,
        val deviceId: Long,
        val lastReportedProgress: Int,
    )

    /**
     * Keyed by firmware type, so two items of the same type keep only the later one. Writes are
     * synchronized because milestone reporting runs on the download and upload threads.
     */
    private val reportContexts = mutableMapOf<OtaFirmware, OtaReportContext>()

    /**
     * SDK events, thread results and timers are all funneled through this handler, so that upgrade
     * state changes happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * An injected wake lock takes precedence; the fallback is only built the first time the lock
     * is acquired or released.
     */
    private val otaWakeLock by lazy {
        providedOtaWakeLock ?: TransferWakeLock.fromContext(context)
    }

    /**
     * Makes registerListeners and unregisterListeners idempotent, so repeated startUpgrade calls
     * never add duplicate listeners.
     */
    private var listenersRegistered = false

    /**
     * Volatile because background threads read it when reporting milestones; cleanup sets it to
     * null, which turns any later callback into a no-op.
     */
    @Volatile
    private var callbacks: OtaUpgradeCallbacks? = null

    // 固件下载
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30_000L, TimeUnit.MILLISECONDS)
        .readTimeout(60_000L, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Written by the download thread and cancelled from the main thread on error, cancel and
     * cleanup; cancelling makes the blocking execute or read fail with an IOException.
     */
    @Volatile
    private var currentDownloadCall: Call? = null
    /**
     * The active download worker; starting a new download interrupts a still-running one before
     * replacing it.
     */
    private var downloadThread: Thread? = null

    // 当前待处理的升级项。
    private var pendingItems: List<OtaUpdateItem> = emptyList()

    // 升级流程的延迟任务（如等待设备重启）
    private var reconnectRunnable: Runnable? = null

    /**
     * Created only when the SDK upgrade is triggered and cleared on every ending path. Listeners
     * use its presence to decide who handles disconnects and rejected commands.
     */
    internal var upgradeFlow: OtaUpgradeFlow? = null
    /**
     * Created in startUpgrade and nulled on error, completion, cancel and cleanup; battery and
     * file-sync events are ignored while it is null.
     */
    private var preflight: OtaUpgradePreflight? = null

    /**
     * True from a successful startUpgrade until an ending path. Background results and delayed
     * tasks check it before acting.
     */
    @Volatile
    private var otaActive = false

    /**
     * Each background task captures this value when it begins and discards its results once the
     * counter has moved. For example, a download started at generation 4 posts nothing after
     * cancelUpgrade raises it to 5.
     */
    @Volatile
    private var otaGeneration = 0L
    /**
     * Set once the preflight passes; only after that does an error send status 3 to every report
     * context.
     */
    private var upgradeExecutionStarted = false

    // FTP 上传线程
    private var ftpUploadThread: Thread? = null

    /**
     * At most one preflight timeout is pending; scheduling a new one removes the old one first.
     */
    private var preflightTimeout: Runnable? = null

    private fun cancelPreflightTimer() {
        preflightTimeout?.let { mainHandler.removeCallbacks(it) }
        preflightTimeout = null
    }

    /**
     * Arms a 10 s timer for one preflight stage. It raises an error only if the same attempt is
     * still running and the preflight is still in that stage, so a reply that moved the preflight
     * on leaves the timer harmless.
     */
    private fun schedulePreflightTimeout(stage: OtaPreflightStage) {
        cancelPreflightTimer()
        val generation = otaGeneration
        val timeout = Runnable {
            if (!otaActive || generation != otaGeneration) return@Runnable
            if (preflight?.getStage() == stage) {
                notifyUpgradeError("设备预检应答超时，请重新连接后重试")
            }
        }
        preflightTimeout = timeout
        mainHandler.postDelayed(timeout, 10_000)
    }

    // ==================== BLE 事件监听 ====================

    /**
     * 固件升级事件（FirmwareUpgradeEvent）
     *
     * firmware_type_upgrade_start    : 升级开始       → onUpgradeStart
     * firmware_type_upgrade_success  : 升级命令被接受 → onFirmwareCommandAccepted
     * firmware_type_upgrade_error    : 升级命令被拒绝 → 交由升级流程处理，无流程时报错
     * firmware_type_upgrading        : 升级进度       → onUpgradeProgress
     *
     * 字段说明：
     *   firmwareType    : 固件事件类型 (String)
     *   version         : 固件版本号
     *   totalPacket     : 总分包数
     *   curPacket       : 当前分包号
     *   errorMsg        : 错误描述
     */
    private val firmwareUpgradeListener = EventListener<VMPenEventType> { event ->
        if (event !is FirmwareMessage) return@EventListener
        // Events may arrive on an SDK thread; posting moves the handling to the main thread, where
        // the flow and the callbacks are touched.
        mainHandler.post {
            when (event.firmwareType) {
                "firmware_type_upgrade_start" -> {
                    // A missing version is reported as an empty string.
                    callbacks?.onUpgradeStart(event.version ?: "")
                }
                "firmware_type_upgrading" -> {
                    callbacks?.onUpgradeProgress(event.curPacket, event.totalPacket)
                }
                "firmware_type_upgrade_success" -> onFirmwareCommandAccepted(event.mac)
                "firmware_type_upgrade_error" -> {
                    val errorMsg = event.errorMsg ?: "未知错误"
                    // When a flow exists, the flow decides whether a rejected command is fatal.
                    // Otherwise any rejection ends a running OTA (a cancelled one is already over).
                    if (upgradeFlow != null) upgradeFlow?.onUpgradeCommandRejected(errorMsg)
                    else if (otaActive) notifyUpgradeError(errorMsg)
                }
            }
        }
    }

    /**
     * 新文件同步事件（NewFileImportEvent）
     *
     * state: 0 = 无未同步文件
     * state: 1 = 有未同步文件
     * 其他 = 预检等待同步状态时报错
     */
    private val fileSyncListener = EventListener<VMPenEventType> { event ->
        if (event !is NewFileImportMessage) return@EventListener
        // Both known states go to the preflight. Any other state is an error only while the
        // preflight is waiting for this answer, and is ignored otherwise.
        mainHandler.post {
            when (event.state) {
                0 -> onFileSyncStatus(hasUnsynchronizedFiles = false)
                1 -> onFileSyncStatus(hasUnsynchronizedFiles = true)
                else -> {
                    if (preflight?.getStage() == OtaPreflightStage.WAITING_FOR_FILE_SYNC_STATUS) {
                        notifyUpgradeError("无法检查设备文件同步状态")
                    }
                }
            }
        }
    }

    private val electricListener = EventListener<VMPenEventType> { event ->
        if (event !is ElectricMessage) return@EventListener
        mainHandler.post {
            // Readings are forwarded whether or not an OTA is running; with no preflight they are
            // dropped.
            onBatteryLevel(event.electric)
        }
    }

    private val commandResultListener = EventListener<VMPenEventType> { event ->
        if (event !is CommandResultMessage) return@EventListener
        // 135 = 设备 WiFi 切换命令的结果
        if (event.cmd != 135) return@EventListener
        // Only results for command 135 are forwarded, and only when a flow exists.
        mainHandler.post {
            upgradeFlow?.onWifiSwitchResult(event.success)
        }
    }

    /**
     * 扫描事件（ScanBleEvent）
     * 将扫描到的设备和扫描结束通知升级流程。
     */
    private val scanListener = EventListener<VMPenEventType> { event ->
        if (event !is ScanMessage) return@EventListener
        mainHandler.post {
            when (event.scanType) {
                "scan_type_scanning" -> {
                    // Scan hits that carry no device object are ignored.
                    val device = event.mDevice ?: return@post
                    upgradeFlow?.let { flow ->
                        val name = try {
                            // Reading a device name can throw SecurityException when the Bluetooth
                            // permission is missing; that hit is then dropped. A null name is
                            // passed on as an empty string.
                            device.name ?: ""
                        } catch (_: SecurityException) {
                            return@post
                        }
                        flow.onDeviceDiscovered(name, device.address)
                    }
                }
                "scan_type_finished" -> {
                    upgradeFlow?.onScanFinished()
                }
            }
        }
    }

    /**
     * BLE 连接状态事件（ConnectStatusEvent）
     *
     *   - ConnectSuccess  → 通知升级流程已连接
     *   - ConnectFailure  → 通知升级流程连接失败
     *   - DisConnected    → 升级流程进行中则交由流程处理，否则 OTA 进行中时报错
     */
    private val connectStatusListener = EventListener<VMPenEventType> { event ->
        if (event !is BleConnectStatusMessage) return@EventListener
        mainHandler.post {
            when (event.state) {
                BleState.ConnectSuccess -> {
                    upgradeFlow?.onConnected(event.mac)
                }
                BleState.ConnectFailure -> {
                    upgradeFlow?.onConnectionFailed(event.mac)
                }
                BleState.DisConnected -> {
                    val stage = upgradeFlow?.stage
                    // A disconnect before the flow exists, or while the flow is idle or waiting
                    // for WiFi to turn off, ends a running OTA with an error. In any later stage
                    // the flow receives the disconnect instead.
                    if (upgradeFlow == null || stage == OtaFlowStage.IDLE || stage == OtaFlowStage.WAITING_WIFI_OFF) {
                        if (otaActive) {
                            notifyUpgradeError("设备连接已断开，请重新连接后升级")
                        }
                        return@post
                    }
                    upgradeFlow?.onDisconnected(event.mac)
                }
                else -> { }
            }
        }
    }

    /**
     * Asks the flow which firmware the acceptance belongs to. When the flow is absent or answers
     * null, nothing is reported; otherwise that firmware's context gets status 2.
     */
    internal fun onFirmwareCommandAccepted(mac: String) {
        val firmware = upgradeFlow?.onUpgradeCommandAccepted(mac) ?: return
        reportOtaProgress(2, firmware)
    }

    /** 注册 BLE 事件监听器 */
    fun registerListeners() {
        if (listenersRegistered) return
        listenersRegistered = true
        // Six event types are subscribed; each listener filters by message class and ignores any
        // other event.
        recorderManager.addEventListener(VMPenEventType.FirmwareUpgradeEvent, firmwareUpgradeListener)
        recorderManager.addEventListener(VMPenEventType.PenElectricEvent, electricListener)
        recorderManager.addEventListener(VMPenEventType.NewFileImportEvent, fileSyncListener)
        recorderManager.addEventListener(VMPenEventType.CommandResultEvent, commandResultListener)
        recorderManager.addEventListener(VMPenEventType.ScanBleEvent, scanListener)
        recorderManager.addEventListener(VMPenEventType.ConnectStatusEvent, connectStatusListener)
    }

    /** 注销 BLE 事件监听器 */
    fun unregisterListeners() {
        if (!listenersRegistered) return
        listenersRegistered = false
        // Each removal runs inside runCatching, so one failing removal does not leave the others
        // registered.
        runCatching { recorderManager.removeEventListener(firmwareUpgradeListener) }
        runCatching { recorderManager.removeEventListener(electricListener) }
        runCatching { recorderManager.removeEventListener(fileSyncListener) }
        runCatching { recorderManager.removeEventListener(commandResultListener) }
        runCatching { recorderManager.removeEventListener(scanListener) }
        runCatching { recorderManager.removeEventListener(connectStatusListener) }
    }

    // ==================== 固件文件管理 ====================

    /**
     * 获取固件文件完整路径
     */
    fun getFirmwarePath(filename: String): String {
        // getFirmwarePath, findExistingFirmwareFilename and the download all resolve files inside
        // this same directory.
        val dir = File(context.getExternalFilesDir(null), "firmware")
        return File(dir, filename).absolutePath
    }

    /**
     * 查找已有的固件文件名。
     * 扫描 firmware 目录下的 .lwf 和 .bin 文件，返回第一个找到的文件名；
     * 未找到时返回默认的 "94TOta.bin"。
     */
    fun findExistingFirmwareFilename(): String {
        val dir = File(context.getExternalFilesDir(null), "firmware")
        if (dir.exists() && dir.isDirectory) {
            // listFiles gives no guaranteed order, so when there are several firmware files the
            // returned name is whichever is listed first. A null listing counts as none found.
            val firmwareFile = dir.listFiles { f ->
                f.isFile && (f.name.endsWith(".lwf") || f.name.endsWith(".bin"))
            }?.firstOrNull()
            if (firmwareFile != null) return firmwareFile.name
        }
        return FTP_UPLOAD_FILENAME
    }

    /** 固件文件是否存在 */
    fun firmwareFileExists(filename: String): Boolean = File(getFirmwarePath(filename)).exists()

    /**
     * Rebuilds the report targets from scratch for a new attempt.
     */
    fun setOtaReportContexts(items: List<OtaUpdateItem>) {
        synchronized(reportContexts) {
            reportContexts.clear()
            for (item in items) {
                // An item whose firmwareType getter throws or yields null is skipped and gets no
                // progress reports.
                val firmware = runCatching { item.firmwareType }.getOrNull() ?: continue
                reportContexts[firmware] = OtaReportContext(item.taskId, item.otaDeviceId, -PROGRESS_REPORT_MILESTONE)
            }
        }
    }

    fun clearOtaReportContexts() {
        synchronized(reportContexts) {
            reportContexts.clear()
        }
    }

    /** 当前保存的 SDK 设备是否仍然有可用的 BLE 连接。 */
    val isBleConnected: Boolean get() = runCatching { bleConnectionChecker() }.getOrDefault(false)

    // ==================== 主 OTA 流程 ====================

    /**
     * 启动 OTA 升级。
     *
     * 流程：
     * 1. readElectric() 查询电量 → 收到 PenElectricEvent
     * 2. 由预检判断电量是否满足要求
     * 3. checkNewFile() 查询文件同步 → 收到 NewFileImportEvent
     * 4. 无未同步文件 → 下载后端提供的全部固件文件
     * 5. SDK upgradeByFtp → FTP 上传 → 设备触发升级
     */
    fun startUpgrade(items: List<OtaUpdateItem>, callbacks: OtaUpgradeCallbacks) {
        Log.d(TAG, "startUpgrade 被调用，items=${items.size}, BLE 连接=${isBleConnected}")
        // A second start while one is active is refused through the new callbacks, without
        // touching the running attempt's callbacks or generation.
        if (otaActive) {
            callbacks.onUpgradeError("已有升级任务正在执行")
            return
        }
        // The generation and callbacks are replaced before validation, so the early errors below
        // reach these callbacks and stale work from a previous attempt is invalidated.
        otaGeneration += 1
        this.callbacks = callbacks

        // 1. BLE 连接检查
        if (!isBleConnected) {
            Log.w(TAG, "startUpgrade: BLE 未连接，无法开始升级")
            notifyUpgradeError("请先连接设备后再升级")
            return
        }
        if (items.isEmpty()) {
            Log.w(TAG, "startUpgrade: 固件列表为空")
            notifyUpgradeError("没有可升级的固件")
            return
        }
        // From here the attempt counts as running: the wake lock is held, listeners are present,
        // and the items are saved for the download, upload and flow.
        otaActive = true
        upgradeExecutionStarted = false
        otaWakeLock.acquire()
        registerListeners()
        pendingItems = items
        setOtaReportContexts(items)

        // 2. 启动 OTA 预检
        Log.d(TAG, "startUpgrade: 启动 OTA 预检")
        // The preflight calls back through these actions. Each request arms the stage timeout
        // before issuing its SDK command, proceed disarms the timeout and starts the download, and
        // block ends the attempt with the given message.
        preflight = OtaUpgradePreflight(object : OtaUpgradePreflight.Actions {
            override fun requestBatteryLevel() {
                Log.d(TAG, "[OTA CMD] 读取设备电量")
                schedulePreflightTimeout(OtaPreflightStage.WAITING_FOR_BATTERY_LEVEL)
                recorderManager.readElectric()
            }

            override fun requestFileSyncStatus() {
                Log.d(TAG, "[OTA CMD] 检查设备文件同步状态")
                schedulePreflightTimeout(OtaPreflightStage.WAITING_FOR_FILE_SYNC_STATUS)
                recorderManager.checkNewFile()
            }

            override fun proceed() {
                Log.d(TAG, "[OTA] 预检通过，开始下载固件")
                cancelPreflightTimer()
                // From now on, failures must also be reported per task with status 3.
                upgradeExecutionStarted = true
                downloadFirmware(pendingItems)
            }

            override fun block(message: String) {
                Log.w(TAG, "[OTA] 预检被阻止: $message")
                notifyUpgradeError(message)
            }
        })
        preflight?.start()
    }

    /**
     * 由电量事件调用，交给预检判断。
     */
    internal fun onBatteryLevel(batteryLevel: Int) {
        preflight?.onBatteryLevel(batteryLevel)
    }

    /**
     * 由 SDK 同步状态事件调用。
     * @param hasUnsynchronizedFiles true = 有未同步文件，false = 无未同步文件
     */
    internal fun onFileSyncStatus(hasUnsynchronizedFiles: Boolean) {
        preflight?.onFileSyncStatus(hasUnsynchronizedFiles)
    }

    /**
     * Reports to one firmware's task only. A firmware without a context, such as one whose item
     * was skipped, produces nothing.
     */
    private fun reportOtaProgress(status: Int, firmware: OtaFirmware, errorMsg: String? = null) {
        val context = reportContexts[firmware] ?: return
        callbacks?.onReportOtaProgress(context.taskId, context.deviceId, status, errorMsg)
    }

    /**
     * Sends the same status to every saved context, one call per firmware type.
     */
    private fun reportOtaProgressToAll(status: Int, errorMsg: String? = null) {
        val callback = callbacks
        reportContexts.values.forEach { context ->
            callback?.onReportOtaProgress(context.taskId, context.deviceId, status, errorMsg)
        }
    }

    /**
     * Common failure path. It raises the generation first so results already in flight are
     * discarded, stops the download, upload and timers, then tells the caller. Report contexts are
     * cleared only after status 3 has been sent to them, and the flow is dropped so later SDK
     * events find none.
     */
    private fun notifyUpgradeError(message: String) {
        otaActive = false
        otaGeneration += 1
        currentDownloadCall?.cancel()
        downloadThread?.interrupt()
        ftpUploadThread?.interrupt()
        cancelPreflightTimer()
        cancelReconnectTimer()
        preflight = null
        callbacks?.onUpgradeError(message)
        if (upgradeExecutionStarted) {
            reportOtaProgressToAll(3, message)
        }
        upgradeExecutionStarted = false
        clearOtaReportContexts()
        upgradeFlow = null
        otaWakeLock.release()
    }

    private fun cancelReconnectTimer() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    /**
     * Called from the download and upload threads for every chunk. replaceAll runs under the map
     * lock with ProgressMilestoneReporter, which is given the current progress and the list to
     * collect into. Each collected context then gets a status-1 report, posted to the main thread
     * using the callbacks captured at call time.
     */
    private fun reportProgressMilestones(progress: Int) {
        val callback = callbacks
        val milestones = mutableListOf<OtaReportContext>()
        synchronized(reportContexts) {
            reportContexts.replaceAll(ProgressMilestoneReporter(progress, milestones))
        }
        milestones.forEach { context ->
            mainHandler.post {
                callback?.onReportOtaProgress(context.taskId, context.deviceId, 1, null)
            }
        }
    }

    // ==================== 第1步：下载固件 ====================

    private fun downloadFirmware(items: List<OtaUpdateItem>) {
        // A still-running earlier download is interrupted; its loop stops at its next chunk.
        downloadThread?.takeIf { it.isAlive }?.interrupt()
        val generation = otaGeneration
        // Items are downloaded one after another on this thread, and any failure stops the whole
        // batch.
        downloadThread = Thread {
            var call: Call? = null
            // Tracks the file being written, so a failure deletes only that file; files finished
            // earlier in the batch stay on disk.
            var downloadedFile: File? = null
            try {
                if (items.isEmpty()) throw IOException("固件下载列表为空")
                items.forEachIndexed { index, item ->
                    val filename = item.localFilename
                    val downloadUrl = item.downloadUrl
                    val saveFile = File(getFirmwarePath(filename))
                    downloadedFile = saveFile

                    saveFile.parentFile?.mkdirs()
                    // An existing file is removed so each download starts from an empty file; if
                    // it cannot be deleted, the batch is aborted.
                    if (saveFile.exists() && !saveFile.delete()) {
                        throw IOException("无法删除旧固件文件: $filename")
                    }

                    Log.d(TAG, "开始下载固件 (${index + 1}/${items.size}): $downloadUrl -> $filename")

                    val request = Request.Builder().url(downloadUrl).build()
                    val downloadCall = httpClient.newCall(request)
                    call = downloadCall
                    // Published so that another thread can cancel the blocking request.
                    currentDownloadCall = downloadCall
                    downloadCall.execute().use { response ->
                        if (!response.isSuccessful) {
                            throw IOException("服务器返回错误码: ${response.code}")
                        }

                        val body = response.body ?: throw IOException("响应体为空")
                        val totalBytes = body.contentLength()
                        // A missing content length, reported as -1, is rejected because both the
                        // progress and the completeness check need the total.
                        if (totalBytes <= 0) throw IOException("无法获取文件大小")

                        var downloadedBytes = 0L
                        var lastProgress = -1

                        body.byteStream().use { input ->
                            FileOutputStream(saveFile).use { output ->
                                val buffer = ByteArray(8192)
                                var bytesRead: Int
                                while (input.read(buffer).also { bytesRead = it } != -1) {
                                    // Checked after each read. A thread interrupt or a newer
                                    // generation stops the copy with InterruptedException, which
                                    // the handler below treats as a silent cancel.
                                    if (Thread.currentThread().isInterrupted || generation != otaGeneration) {
                                        throw InterruptedException("下载被取消")
                                    }
                                    output.write(buffer, 0, bytesRead)
                                    downloadedBytes += bytesRead

                                    // Overall progress spreads the items evenly. With 2 items,
                                    // being 50% through the second (index 1) gives (1*100 + 50) /
                                    // 2 = 75.
                                    val singleProgress = (downloadedBytes * 100 / totalBytes).toInt()
                                    val totalProgress = (index * 100 + singleProgress) / items.size
                                    // Posts only when the integer percent changes, instead of once
                                    // per 8 KB buffer.
                                    if (totalProgress != lastProgress) {
                                        lastProgress = totalProgress
                                        mainHandler.post {
                                            // The generation is checked again on the main thread,
                                            // because the attempt may have ended between posting
                                            // and running.
                                            if (generation == otaGeneration) callbacks?.onDownloadProgress(totalProgress)
                                        }
                                    }
                                    reportProgressMilestones(totalProgress)
                                }
                            }
                        }

                        // Compares the bytes on disk with the declared content length.
                        if (saveFile.length() != totalBytes) {
                            throw IOException("文件下载不完整: ${saveFile.length()}/$totalBytes")
                        }

                        val expectedMd5 = item.md5
                        // The MD5 check is skipped when the backend gives no hash. The comparison
                        // ignores case because md5Hex yields lowercase digits.
                        if (!expectedMd5.isNullOrBlank()) {
                            val actualMd5 = md5Hex(saveFile)
                            if (!actualMd5.equals(item.md5, ignoreCase = true)) {
                                throw IOException("固件 MD5 校验失败: $filename")
                            }
                            Log.d(TAG, "MD5 校验通过: $filename")
                        }
                        val backendFileSize = item.fileSize
                        // A backend size of 0 or less disables this check.
                        if (backendFileSize > 0 && saveFile.length() != item.fileSize) {
                            throw IOException("固件大小不匹配: ${saveFile.length()} / ${item.fileSize}")
                        }
                    }
                    Log.d(TAG, "固件下载完成: $filename, ${saveFile.length()} 字节")
                }

                // Only the path of the fixed primary upload name is passed on to the SDK, whatever
                // local names the items used.
                val downloadedPrimaryFile = File(getFirmwarePath(FTP_UPLOAD_FILENAME))
                mainHandler.post {
                    // Hands over only if this attempt is still current and still active.
                    if (generation == otaGeneration && otaActive) {
                        callbacks?.onDownloadComplete()
                        triggerUpgrade(downloadedPrimaryFile.absolutePath)
                    }
                }
            } catch (e: InterruptedException) {
                // Silent: the generation changed, or the thread was interrupted by an ending path
                // or a newer download, and that path handles any reporting.
                Log.d(TAG, "下载被中断")
                runCatching { downloadedFile?.delete() }
            } catch (e: Exception) {
                Log.e(TAG, "下载固件失败", e)
                runCatching { downloadedFile?.delete() }
                mainHandler.post {
                    if (generation == otaGeneration && otaActive) {
                        notifyUpgradeError("下载失败: ${e.message}")
                    }
                }
            } finally {
                // Cancels the last call if it is still open.
                call?.let { runCatching { if (!it.isCanceled()) it.cancel() } }
            }
        }.also { it.start() }
    }

    // ==================== 第2步：触发 SDK upgradeByFtp ====================

    /**
     * 触发 SDK 升级。
     *
     * 先为当前设备创建升级流程，再调用 SDK 的 upgradeByFtp；
     * 触发失败时回到主线程报错。
     */
    private fun triggerUpgrade(firmwarePath: String) {
        val firstItem = pendingItems.firstOrNull()
        Log.d(TAG, "[OTA CMD] 触发 SDK FTP 升级, path=$firmwarePath, version=${firstItem?.version}")

        // The flow is created before upgradeByFtp so that SDK events caused by the call already
        // find it. The device name becomes empty if the SDK reports none.
        upgradeFlow = createUpgradeFlow(recorderManager.currentDeviceName ?: "")
        val currentFirmwareVersion = pendingItems.firstOrNull()?.version.orEmpty()
        val generation = otaGeneration
        // Only failure is handled here; on success the upgrade continues through SDK events. The
        // error is posted to the main thread and gated on the generation.
        recorderManager.upgradeByFtp(firmwarePath, currentFirmwareVersion) { success, message ->
            if (!success) {
                Log.e(TAG, "[OTA] SDK FTP 升级触发失败: $message")
                mainHandler.post {
                    if (generation == otaGeneration && otaActive) notifyUpgradeError(message)
                }
            }
        }
    }

    // ==================== 第4步：SDK FTP OTA 升级流程 ====================

    private fun createUpgradeFlow(targetDeviceName: String): OtaUpgradeFlow {
        // The flow is told only whether a main and a secondary firmware are present, found by
        // mcuType. Items of other types are still downloaded and uploaded but do not shape the
        // flow.
        val mainFirmware = pendingItems.firstOrNull { it.mcuType == "94T" }
        val secondaryFirmware = pendingItems.firstOrNull { it.mcuType == "PY032F" }
        Log.d(TAG, "[OTA] 创建升级流程: target=$targetDeviceName, main=$mainFirmware, secondary=$secondaryFirmware")
        return OtaUpgradeFlow(
            targetDeviceName,
            mainFirmware != null,
            secondaryFirmware != null,
            object : OtaUpgradeFlow.Actions {
                override fun requestWifiOff() {
                    Log.d(TAG, "[OTA CMD] 关闭设备 WiFi 热点")
                    recorderManager.wifiOnOff(false)
                }

                override fun onWifiClosed() {
                    Log.d(TAG, "[OTA] 设备 WiFi 已关闭")
                    callbacks?.onWifiClosed()
                }

                override fun sendFirmware(firmware: OtaFirmware) {
                    Log.d(TAG, "[OTA CMD] 发送固件升级命令: ${firmware.fileName}, typeMask=0x${firmware.typeMask.toString(16)}")
                    // Sends the path of the local file named by the firmware's fileName, together
                    // with its type mask.
                    recorderManager.sendFtpOtaUpgradeCommand(getFirmwarePath(firmware.fileName), firmware.typeMask)
                }

                override fun reportProgress(completed: Int, total: Int) {
                    Log.d(TAG, "[OTA] 固件阶段进度: $completed/$total")
                    callbacks?.onUpgradeProgress(completed, total)
                }

                override fun scheduleRebootWait(delayMillis: Long) {
                    Log.d(TAG, "[OTA] 等待设备重启: ${delayMillis}ms")
                    // The reboot wait goes through scheduleFlowDelay, so it runs only if the
                    // attempt is still current when the delay ends.
                    scheduleFlowDelay(delayMillis, RebootDelayAction(this@OtaUpgradeManager))
                }

                override fun startScan(durationMillis: Long) {
                    Log.d(TAG, "[OTA CMD] 开始扫描设备, duration=${durationMillis}ms")
                    // durationMillis is only logged; the SDK scan call takes no duration.
                    recorderManager.scanOtaDevice()
                }

                override fun stopScan() {
                    Log.d(TAG, "[OTA CMD] 停止扫描")
                    recorderManager.stopScan()
                }

                override fun connect(deviceMac: String) {
                    Log.d(TAG, "[OTA CMD] 连接设备: $deviceMac")
                    recorderManager.connectDevice(deviceMac)
                }

                // Mirrors notifyUpgradeError but reports success and sends no per-task status. The
                // generation bump invalidates any background result still in flight.
                override fun complete() {
                    Log.d(TAG, "[OTA] 升级流程完成")
                    otaActive = false
                    otaGeneration += 1
                    cancelPreflightTimer()
                    cancelReconnectTimer()
                    preflight = null
                    callbacks?.onUpgradeSuccess()
                    clearOtaReportContexts()
                    upgradeFlow = null
                    otaWakeLock.release()
                }

                override fun fail(message: String) {
                    Log.w(TAG, "[OTA] 升级流程失败: $message")
                    notifyUpgradeError(message)
                }
            },
        )
    }

    /**
     * Keeps one delayed flow task at a time: scheduling cancels the previous one, and the task
     * runs only if the attempt that scheduled it is still active.
     */
    private fun scheduleFlowDelay(delayMs: Long, action: () -> Unit) {
        cancelReconnectTimer()
        val generation = otaGeneration
        val task = Runnable {
            if (otaActive && generation == otaGeneration) {
                action()
            }
        }
        mainHandler.postDelayed(task, delayMs)
        reconnectRunnable = task
    }

    /**
     * Forwards the caller's WiFi confirmation to the SDK without checking whether an OTA is
     * active.
     */
    fun confirmWifiConnected() {
        Log.d(TAG, "[OTA CMD] 确认设备 WiFi 已连接")
        recorderManager.confirmFtpOtaWifi()
    }

    // ==================== 第5步：FTP 上传固件文件 ====================

    /**
     * 在后台线程中通过 FTP 上传待升级项对应的固件文件。
     *
     * 通过 FTPClient.storeFileStream() 逐个上传到设备。
     * 上传完成后，通过 handler.post 回到主线程继续流程。
     */
    fun confirmFtpConnected(ftpHost: String, ftpPort: Int, ftpUser: String, ftpPass: String) {
        ftpUploadThread?.takeIf { it.isAlive }?.interrupt()
        // Every pending item's local file is uploaded, in list order, under its own file name.
        val filesToUpload = pendingItems.map { File(getFirmwarePath(it.localFilename)) }

        // Check files exist before launching background thread
        val missingFiles = filesToUpload.filterNot { it.exists() }
        // Missing files are reported before any thread starts; that error is posted without a
        // generation check.
        if (missingFiles.isNotEmpty()) {
            val missingNames = missingFiles.joinToString(transform = File::getName)
            Log.e(TAG, "固件文件不存在: $missingNames")
            mainHandler.post {
                notifyUpgradeError("固件文件不存在，请先下载固件: $missingNames")
            }
            return
        }

        val generation = otaGeneration
        ftpUploadThread = Thread {
            val ftpClient = FTPClient()
            try {
                Log.d(TAG, "开始FTP连接: $ftpHost:$ftpPort user=$ftpUser")

                // The connect timeout is 60 s. The reply code after connecting tells whether the
                // server accepted the session.
                ftpClient.connectTimeout = 60_000
                ftpClient.connect(ftpHost, ftpPort)
                val replyCode = ftpClient.replyCode
                if (!FTPReply.isPositiveCompletion(replyCode)) {
                    ftpClient.disconnect()
                    mainHandler.post {
                        if (generation == otaGeneration && otaActive) notifyUpgradeError("FTP服务器拒绝连接: $replyCode")
                    }
                    return@Thread
                }

                if (!ftpClient.login(ftpUser, ftpPass)) {
                    ftpClient.logout()
                    ftpClient.disconnect()
                    mainHandler.post {
                        if (generation == otaGeneration && otaActive) notifyUpgradeError("FTP登录失败")
                    }
                    return@Thread
                }

                Log.d(TAG, "FTP登录成功")
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                // Binary mode keeps the firmware bytes unchanged; passive mode has the client open
                // the data connection.
                ftpClient.enterLocalPassiveMode()

                // Progress covers all files together. With files of 1000 and 3000 bytes, finishing
                // the first gives 1000*100/4000 = 25%.
                val totalBytes = filesToUpload.fold(0L) { acc, file -> acc + file.length() }
                if (totalBytes <= 0) throw IOException("固件文件大小为0")
                mainHandler.post { if (generation == otaGeneration) callbacks?.onFtpUploadStart() }
                val buffer = ByteArray(8192)
                var uploadedBytes = 0L
                var lastPercent = -1

                filesToUpload.forEachIndexed { fileIndex, fileToUpload ->
                    Log.d(TAG, "开始上传固件 (${fileIndex + 1}/${filesToUpload.size}): ${fileToUpload.name}")
                    // storeFileStream returns null when the server refuses the transfer, and the
                    // server's reply text goes into the error.
                    val storeStream = ftpClient.storeFileStream(fileToUpload.name)
                        ?: throw IOException("固件上传失败: ${ftpClient.replyString}")
                    storeStream.use { output ->
                        fileToUpload.inputStream().use { input ->
                            while (true) {
                                val bytesRead = input.read(buffer)
                                if (bytesRead == -1) break
                                // Interruption is checked between reads and ends the upload
                                // silently through the handler below.
                                if (Thread.currentThread().isInterrupted) {
                                    throw InterruptedException("FTP上传被中断")
                                }
                                output.write(buffer, 0, bytesRead)
                                uploadedBytes += bytesRead
                                val percent = (uploadedBytes * 100 / totalBytes).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    mainHandler.post { if (generation == otaGeneration) callbacks?.onFtpUploadProgress(percent) }
                                }
                                reportProgressMilestones(percent)
                            }
                        }
                    }
                    // completePendingCommand must follow closing the store stream, to read the
                    // server's final reply; false means the server did not confirm the file.
                    if (!ftpClient.completePendingCommand()) {
                        throw IOException("固件上传未完成确认: ${fileToUpload.name}")
                    }
                    Log.d(TAG, "固件上传成功: ${fileToUpload.name}, 大小: ${fileToUpload.length()} 字节")
                }
                mainHandler.post { if (generation == otaGeneration) callbacks?.onFtpUploadComplete() }

                ftpClient.logout()
                ftpClient.disconnect()
                Log.d(TAG, "FTP连接已断开")

                // Control passes to the flow on the main thread only if this attempt is still
                // current; a missing flow at this point is treated as an error.
                mainHandler.post {
                    if (generation != otaGeneration || !otaActive) return@post
                    val flow = upgradeFlow
                    if (flow != null) {
                        flow.onFilesUploaded()
                    } else {
                        notifyUpgradeError("OTA升级流程未初始化")
                    }
                }
            } catch (e: InterruptedException) {
                Log.d(TAG, "FTP上传被中断")
                runCatching { ftpClient.disconnect() }
            } catch (e: Exception) {
                Log.e(TAG, "FTP上传失败", e)
                runCatching { ftpClient.disconnect() }
                // Reported only while the same attempt is still active, so failures caused by a
                // cancel stay silent.
                mainHandler.post {
                    if (generation == otaGeneration && otaActive) {
                        notifyUpgradeError("FTP上传失败: ${e.message}")
                    }
                }
            }
        }.also { it.start() }
    }

    // ==================== 取消/清理固件文件 ====================

    /**
     * 取消升级流程
     *
     * 停止下载、FTP 上传与各计时器，清空升级状态，
     * 并调用 SDK 的 cancelFtpOta 取消 FTP OTA。
     *
     * @param reason 取消原因，传递给 SDK
     */
    fun cancelUpgrade(reason: String) {
        // Cancelling does not call onUpgradeError or send per-task status. It raises the
        // generation so every pending background result is dropped, keeps the callbacks and
        // listeners, and tells the SDK to cancel with the given reason.
        otaActive = false
        otaGeneration += 1
        cancelPreflightTimer()
        currentDownloadCall?.cancel()
        Log.d(TAG, "[OTA] 取消升级, reason=$reason")
        downloadThread?.takeIf { it.isAlive }?.interrupt()
        downloadThread = null
        ftpUploadThread?.takeIf { it.isAlive }?.interrupt()
        ftpUploadThread = null
        cancelReconnectTimer()

        preflight = null
        upgradeFlow = null
        clearOtaReportContexts()

        recorderManager.cancelFtpOta(reason)
        otaWakeLock.release()
    }

    /**
     * 清除本地保存的OTA信息
     */
    fun clearSavedOtaInfo() {
        recorderManager.clearSavedOtaInfo()
    }

    /**
     * 检查本地是否有保存的OTA信息
     */
    fun hasSavedOtaInfo(): Boolean = recorderManager.hasSavedOtaInfo()

    /**
     * 获取当前设备名称
     */
    fun getCurrentDeviceName(): String? = recorderManager.currentDeviceName

    /** 停止升级、清空状态并注销事件监听器。 */
    fun cleanup() {
        // Same teardown as cancelUpgrade without notifying the SDK, plus clearing the items and
        // callbacks and removing the listeners. A later startUpgrade brings fresh callbacks and
        // registers the listeners again.
        otaActive = false
        otaGeneration += 1
        cancelPreflightTimer()
        currentDownloadCall?.cancel()
        downloadThread?.takeIf { it.isAlive }?.interrupt()
        downloadThread = null
        ftpUploadThread?.takeIf { it.isAlive }?.interrupt()
        ftpUploadThread = null
        cancelReconnectTimer()
        preflight = null
        upgradeFlow = null
        pendingItems = emptyList()
        callbacks = null
        clearOtaReportContexts()
        unregisterListeners()
        otaWakeLock.release()
    }

    /**
     * Streams the file in 8 KB chunks, so the firmware is never loaded whole. Each digest byte is
     * printed as two lowercase hex digits; for example, the byte -1 becomes ff.
     */
    private fun md5Hex(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
