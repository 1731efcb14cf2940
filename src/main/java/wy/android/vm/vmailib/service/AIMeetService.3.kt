package wy.android.vm.vmailib.service

import Audio.AudioProcessingManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanRuleConfig
import java.io.File
import java.util.UUID
import kotlin.properties.Delegates
import kotlin.text.Charsets
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventBus
import wy.android.vm.vmailib.message.BleDataSentMessage
import wy.android.vm.vmailib.message.ScanMessage
import wy.android.vm.vmailib.model.OpusDecoderModel
import wy.android.vm.vmailib.util.ChecksumCalculatorUtils
import wy.android.vm.vmailib.util.HexConverter

class AIMeetService : Service() {

    /**
     * Reading this before it has been assigned throws IllegalStateException, so scheduleCmdSend
     * needs it set first.
     */
    private var CMD_SEND_MIN_INTERVAL_MS: Long by Delegates.notNull()

    @Volatile
    private var nextCmdSendTimeMs = 0L

    private val mDecoderModel by lazy { OpusDecoderModel() }
    internal val mHandler by lazy { Handler(Looper.getMainLooper()) }
    private lateinit var mEventBus: EventBus<VMPenEventType>
    internal lateinit var mCommandManager: CommandManager
    internal var mCurBleDevice: BleDevice? = null
    private var bleState: BleState? = null
    private var aiMeetServiceBinder: AIMeetServiceBinder? = null
    private lateinit var UUID_SERVICE: String
    private lateinit var UUID_FFF2: String

    private lateinit var UUID_SERVICE_RECORD: String
    private lateinit var UUID_FFE2_RECORD: String

    internal lateinit var TAG: String

    /** Readiness of the current connection; commands are only sent once it is ready. */
    internal val connectionReadiness = BleConnectionReadiness()

    private val recordNotifyCallback: RecordNotifyCallback = RecordNotifyCallback(this)
    private val bleNotifyCallback: BleNotifyCallbackImpl = BleNotifyCallbackImpl(this)

    /**
     * Receives package-restart and force-stop broadcasts and cleans up the BLE state.
     */
    private val forceStopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                Intent.ACTION_PACKAGE_RESTARTED -> {
                    val handler = android.os.Handler(android.os.Looper.getMainLooper())
                    // Cleanup is posted to the main looper, so the state changes run on the same
                    // thread as the delayed command and timeout tasks.
                    handler.post {
                        try {
                            Log.w(TAG, "ACTION_PACKAGE_RESTARTED received — cleaning up state before system kill")
                            // Increment generation to invalidate pending operations
                            connectionGeneration++
                            connectionReadiness.reset()
                            connectionTimeout?.let { mHandler.removeCallbacks(it) }
                            connectionTimeout = null
                            // This replaces the init callback with a no-op, so a late notification
                            // cannot finish the old initialization.
                            bleNotifyCallback.setInitCallback { }
                            mCommandManager.cancelAllCallbacks()
                            mCurBleDevice?.let { device ->
                                BleManager.getInstance().disconnect(device)
                                updateBleState(device.mac, BleState.Disconnected)
                            }
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        } catch (e: Exception) {
                            Log.w(TAG, "Error during cleanup on PACKAGE_RESTARTED", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs [block] now, or delays it so that consecutive commands are at least
     * [CMD_SEND_MIN_INTERVAL_MS] apart.
     */
    private fun scheduleCmdSend(block: () -> Unit) {
        // Worked example with a 100 ms interval: at now=1000 with nextCmdSendTimeMs=1050 the delay
        // is 50 and the next slot becomes 1150. Each call reserves its slot at once, so a burst of
        // commands is spread out in call order.
        val now = SystemClock.elapsedRealtime()
        val delay = (nextCmdSendTimeMs - now).coerceAtLeast(0L)
        nextCmdSendTimeMs = now + delay + CMD_SEND_MIN_INTERVAL_MS
        // With no delay the block runs on the caller's thread; a delayed block runs later on the
        // main looper.
        if (delay > 0L) {
            mHandler.postDelayed({ block() }, delay)
        } else {
            block()
        }
    }

    override fun onCreate() {
        super.onCreate()
        mEventBus = EventBus()
        mCommandManager = CommandManager(mEventBus)
        mCommandManager.init()
        aiMeetServiceBinder = AIMeetServiceBinder(this)
        updateMeetState(LiveMeetState.Ready)
        val supportedAbis = Build.SUPPORTED_ABIS
        Log.d("CPU Architecture", "Supported ABIs: ${supportedAbis.joinToString()}")
        val arch = System.getProperty("os.arch")
        println("Device Architecture: $arch")
        Log.d("CPU Architecture", "Device Architecture: $arch")

        // Listen for package restarts and force stops
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_RESTARTED)
            addAction("com.huawei.android.intent.action.FORCE_STOP")
            // Package broadcasts carry a package: URI. A filter without this scheme would not
            // match them.
            addDataScheme("package")
        }
        // From Android 14, a receiver registered at runtime must state whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(
                forceStopReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            registerReceiver(forceStopReceiver, filter)
        }
    }

    fun scanBle(serviceUuids: Array<UUID>? = null) {
        val configBuilder = BleScanRuleConfig.Builder()
            .setScanTimeOut(20000)
        if (serviceUuids != null && serviceUuids.isNotEmpty()) {
            configBuilder.setServiceUuids(serviceUuids)
        }
        val scanRuleConfig = configBuilder.build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                dispatchEvent(
                    ScanMessage(
                        this@AIMeetService,
                        VMPenEventType.ScanBleEvent,
                        "scan_type_start"
                    )
                )
            }

            override fun onScanning(result: BleDevice) {
                Log.d(TAG, "扫描到设备: ${result.getName()}, MAC: ${result.getMac()}, RSSI: ${result.getRssi()}")
                // 过滤掉设备名称为空或空白的设备
                val deviceName = result.getName()
                // Unnamed devices are never dispatched as scanning events.
                if (deviceName.isNullOrBlank()) {
                    Log.d(TAG, "设备名称为空，跳过: ${result.getMac()}")
                    return
                }
                val scanMessage = ScanMessage(
                    this@AIMeetService,
                    VMPenEventType.ScanBleEvent,
                    "scan_type_scanning"
                )
                scanMessage.mScanRecord = result.getScanRecord()
                scanMessage.mDevice = result.getDevice()
                scanMessage.mRssi = result.getRssi()
                dispatchEvent(scanMessage)
                Log.d(TAG, "发送设备扫描事件: ${result.getName()}")
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                dispatchEvent(
                    ScanMessage(
                        this@AIMeetService,
                        VMPenEventType.ScanBleEvent,
                        "scan_type_finished"
                    )
                )
            }
        })
    }

    /**
     * Stops the BLE scan if one is running.
     */
    fun stopScan() {
        try {
            val scanner = com.clj.fastble.scan.BleScanner.getInstance()
            // The check and the cancel happen under the scanner's lock, so the state cannot change
            // between them.
            synchronized(scanner) {
                if (com.clj.fastble.BleManager.getInstance().getScanSate() ==
                    com.clj.fastble.data.BleScanState.STATE_SCANNING
                ) {
                    com.clj.fastble.BleManager.getInstance().cancelScan()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Unable to stop BLE scan", e)
        }
    }

    fun isBleConnected(): Boolean {
        val device = mCurBleDevice ?: return false
        // Both the tracked state and the BleManager link must agree.
        return bleState == BleState.ConnectSuccess &&
            BleManager.getInstance().isConnected(device.mac)
    }

    fun getConnectedDeviceMac(): String? {
        // This stays null while connected but not yet ready.
        return if (connectionReadiness.ready) mCurBleDevice?.mac else null
    }

    /**
     * Fails the current connection attempt: cancels pending operations, resets state,
     * marks the device as failed and disconnects it.
     * Only acts if [generationAtStart] still matches the current generation.
     */
    internal fun failConnection(generationAtStart: Long) {
        // Ignore calls that belong to an older connection attempt
        if (generationAtStart != connectionGeneration) {
            return
        }

        connectionGeneration++
        connectionReadiness.reset()
        connectionTimeout?.let { mHandler.removeCallbacks(it) }
        connectionTimeout = null
        mCommandManager.cancelAllCallbacks()
        mCurBleDevice?.let {
            // The failure state is published before disconnecting, while mCurBleDevice is still
            // the failed device.
            updateBleState(it.mac, BleState.ConnectFailure)
            BleManager.getInstance().disconnect(it)
        }
    }

    /**
     * Subscribes to notifications of [device] on the audio (record) channel or the data channel.
     *
     * @param isRec `true` to subscribe on the audio (record) channel, `false` for the data channel.
     */
    internal fun subscribeForConnection(
        device: BleDevice,
        capturedGeneration: Long,
        isRec: Boolean,
    ) {
        val callback = if (isRec) recordNotifyCallback else bleNotifyCallback
        BleManager.getInstance().notify(
            device,
            if (isRec) UUID_SERVICE_RECORD else UUID_SERVICE,
            if (isRec) UUID_FFE2_RECORD else UUID_FFF2,
            SubscribeForConnectionCallback(capturedGeneration, this, isRec, device, callback),
        )
    }

    /**
     * Current connection generation. Incremented on every [connectDevice] call and
     * when a connection fails. Used to detect and ignore stale callbacks from previous
     * connection attempts.
     */
    @Volatile
    internal var connectionGeneration: Long = 0L

    /** Pending timeout of the current connection attempt. */
    internal var connectionTimeout: Runnable? = null

    /**
     * Connects to the BLE device with the given MAC address.
     *
     * Each call to [connectDevice] increments the [connectionGeneration] so that
     * in-flight callbacks from previous connection attempts are ignored.
     *
     * @param mac The MAC address of the device to connect to
     */
    fun connectDevice(mac: String) {
        Log.d(TAG, "connect device $mac}")
        // The generation captured here is handed to the callback. Any later connect or failure
        // makes callbacks from this attempt stale.
        connectionGeneration++
        val capturedGeneration = connectionGeneration
        // Reset readiness at the start of each connect attempt
        connectionReadiness.reset()
        // The previous attempt's timeout and command callbacks are cancelled before the new
        // connect starts.
        connectionTimeout?.let { mHandler.removeCallbacks(it) }
        mCommandManager.cancelAllCallbacks()
        BleManager.getInstance().connect(
            mac,
            ConnectDeviceCallback(capturedGeneration, this, mac),
        )
    }

    /**
     * Reconnects to the device with the given MAC address after 5 seconds,
     * if it is still the current device.
     * @param mac The MAC address of the device to reconnect to
     */
    @Suppress("unused")
    private fun reConnectDevice(mac: String) {
        mHandler.postDelayed({
            // The device is checked when the task runs, so a disconnect or a switch to another
            // device within the 5 s cancels the reconnect.
            if (mCurBleDevice?.mac == mac) {
                connectDevice(mac)
            }
        }, 5000)
    }


    /**
     * 将MP3文件转换为16kHz音频数据
     *
     * @param filePath 原始MP3文件路径
     * @return AudioProcessingManager.AudioTransFileMp3to16kByte 的返回值；若转换失败返回 null
     */
    fun getRecordPcmData(filePath: String): ByteArray? {
        // Any exception during conversion returns null.
        return try {
            // 1. 初始化音频处理管理器
            val audioProcessingManager = AudioProcessingManager()
            audioProcessingManager.createAndInitState(application)

            // 2. 调用AudioProcessingManager的AudioTransFileMp3to16kByte方法转换MP3
            val result = audioProcessingManager.AudioTransFileMp3to16kByte(filePath)

            // 3. 释放资源并清理临时文件
            audioProcessingManager.releaseState()
            audioProcessingManager.cleanTempFiles()
            result
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getPenAiFolder(): File {
        val folder = File(application.filesDir, "pen-ai")
        if (!folder.exists()) {
            folder.mkdir()
        }
        return folder
    }

    /**
     * Disconnects from the specified device.
     * Only proceeds if the device matches the currently connected one.
     * @param mac The MAC address of the device to disconnect from
     */
    fun disconnectDevice(mac: String) {
        Log.d(TAG, "disconnectDevice called: mac=$mac, curMac=${mCurBleDevice?.mac}")
        // A MAC that does not match the current device is ignored.
        if (mCurBleDevice?.mac == mac) {
            BleManager.getInstance().disconnect(mCurBleDevice)
            BleManager.getInstance().removeNotifyCallback(mCurBleDevice, UUID_FFE2_RECORD)
            BleManager.getInstance().removeNotifyCallback(mCurBleDevice, UUID_FFF2)
            mCurBleDevice = null
        }
    }

    /**
     * Parses a list of audio files from raw byte data received from the BLE device.
     * The data format is expected to be:
     * - 2 bytes: Total number of files (big-endian)
     * - Repeated for each file:
     *   - 1 byte: Length of the filename
     *   - N bytes: Filename (UTF-8 encoded)
     *   - 1 byte: File format
     *   - 1 byte: Unused
     *   - 4 bytes: Timestamp in seconds (big-endian)
     *   - 4 bytes: File size (big-endian)
     *   - 4 bytes: Duration (big-endian)
     *   - 2 bytes: Unused
     *
     * @param data The raw byte data to parse
     * @return A list of parsed AudioFile objects
     */
    private fun parseAudioFileList(data: ByteArray): List<AudioFile> {
        val audioFiles = mutableListOf<AudioFile>()
        // Fewer than 2 bytes gives an empty list. A truncated record stops parsing and returns the
        // files read so far.
        if (data.size < 2) return audioFiles
        // 前2字节：文件总数
        val fileCount = ((data[0].toInt() and 0xFF) shl 8) or
                (data[1].toInt() and 0xFF)

        var index = 2
        for (i in 0 until fileCount) {
            if (index >= data.size) break

            // 文件名长度
            val nameLength = data[index++].toInt() and 0xFF
            if (index + nameLength > data.size) break

            // 文件名
            val fileName = String(data.copyOfRange(index, index + nameLength), Charsets.UTF_8)
            index += nameLength

            // 文件格式（1字节），其后1字节未使用
            if (index + 14 > data.size) break
            val fileFormat = data[index].toInt() and 0xFF
            index += 2

            // 时间戳（4字节）
            val timestamp = ((data[index].toInt() and 0xFF) shl 24) or
                    ((data[index + 1].toInt() and 0xFF) shl 16) or
                    ((data[index + 2].toInt() and 0xFF) shl 8) or
                    (data[index + 3].toInt() and 0xFF)
            index += 4

            // 文件大小（4字节）
            val fileSize = ((data[index].toInt() and 0xFF) shl 24) or
                    ((data[index + 1].toInt() and 0xFF) shl 16) or
                    ((data[index + 2].toInt() and 0xFF) shl 8) or
                    (data[index + 3].toInt() and 0xFF)
            index += 4

            // 时长（4字节）
            val duration = ((data[index].toInt() and 0xFF) shl 24) or
                    ((data[index + 1].toInt() and 0xFF) shl 16) or
                    ((data[index + 2].toInt() and 0xFF) shl 8) or
                    (data[index + 3].toInt() and 0xFF)
            index += 4
            // 末尾2字节未使用
            index += 2
            val audioFile = AudioFile()
            audioFile.fileName = fileName
            audioFile.fileSize = fileSize
            audioFile.timestamp = timestamp * 1000L
            audioFile.duration = duration
            audioFile.fileFormat = fileFormat
            audioFiles.add(audioFile)
        }
        return audioFiles
    }

    /**
     * Sends a command to the audio channel (UUID_SERVICE_RECORD).
     * This is used for commands that need to reach the audio/record channel
     * rather than the main data channel.
     *
     * @param cmd The command bytes to send
     */
    fun sendRecordCMD(cmd: ByteArray) {
        if (cmd.isEmpty()) return
        if (!connectionReadiness.ready) return
        var pkgContent = mutableListOf<Byte>()
        pkgContent.add(0x5A.toByte())
        // The length byte is cmd.size + 2, keeping only the low 8 bits: a 3-byte cmd gives 5, and
        // a cmd longer than 253 bytes wraps around.
        pkgContent.add((cmd.size + 2).toByte())
        pkgContent.addAll(cmd.toList())
        val pkg = ChecksumCalculatorUtils.calculateChecksum(pkgContent.toByteArray())
        val pkgStr = HexConverter.bytesToHex(pkg) ?: ""
        Log.d("sendBleCMD", pkgStr)
        val cmdType = String.format("%02X", (cmd[0].toInt() and 0xFF))
        // The event is dispatched even when there is no current device and nothing is sent.
        dispatchEvent(BleDataSentMessage(this, pkgStr, "发送命令: 0x$cmdType"))
        mCurBleDevice?.let {
            scheduleCmdSend(SendRecordCmdTask(it, this, pkg))
        }
    }


    fun removeFtpFile(recordId: String) {
        val bytes = mutableListOf<Byte>()
        bytes.add(0x92.toByte())
        // Characters outside US-ASCII are encoded as '?'.
        bytes.addAll(recordId.toByteArray(Charsets.US_ASCII).toList())
        sendBleCMD(bytes.toByteArray())
    }

    /**
     * Sends a BLE command to the connected device.
     * Adds necessary headers and checksum to the command before sending.
     * Only sends while the connection is ready, except for the 0x91 command.
     *
     * @param cmd The command bytes to send
     */
    fun sendBleCMD(cmd: ByteArray) {
        if (cmd.isEmpty()) return

        // 0x91 命令允许在设备未完全就绪时发送
        val bypassReady = cmd[0] == 0x91.toByte()
        if (!connectionReadiness.ready && !bypassReady) return

        var pkgContent = mutableListOf<Byte>()
        pkgContent.add(0x5A.toByte())
        pkgContent.add((cmd.size + 2).toByte())
        pkgContent.addAll(cmd.toList())
        val pkg = ChecksumCalculatorUtils.calculateChecksum(pkgContent.toByteArray())
        val pkgStr = HexConverter.bytesToHex(pkg) ?: ""
        Log.d("sendBleCMD", pkgStr)
        val cmdType = String.format("%02X", (cmd[0].toInt() and 0xFF))
        dispatchEvent(BleDataSentMessage(this, pkgStr, "发送命令: 0x$cmdType"))
        mCurBleDevice?.let {
            scheduleCmdSend(SendBleCmdTask(it, this, pkg))
        }
    }

}
