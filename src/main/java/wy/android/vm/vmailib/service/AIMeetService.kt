/*
 * Runs a bound Android service that keeps one BLE recording device connected through FastBle and
 * drives every exchange with it. Outgoing commands are framed with a 0x5A header, a length byte
 * and a checksum, then paced at least 100 ms apart. Notifications arrive on two channels: the data
 * channel handled by bleNotifyCallback and the record channel handled by recordNotifyCallback.
 * Their replies are parsed into messages on one EventBus, which CommandManager also listens on to
 * complete registered command callbacks. Several flows are chains where each reply triggers the
 * next request and a main-looper Runnable acts as the timeout: Wi-Fi details, FTP credentials, the
 * packet-by-packet BLE file download and two firmware upgrade paths. Record-channel status packets
 * drive the meeting state: they open WavRecorderModel files, decode live audio on a background
 * HandlerThread and convert the WAV to MP3 when the meeting ends.
 */
package wy.android.vm.vmailib.service

import Audio.AudioProcessingManager
import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.BuildConfig
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.bean.FtpInfo
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.bean.RecorderBean
import wy.android.vm.vmailib.bean.UsageLogRequest
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.eventbus.EventBus
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.AudioFileDirMessage
import wy.android.vm.vmailib.message.AudioFileOperateMessage
import wy.android.vm.vmailib.message.BleAudioFileListMessage
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.BleDataReceivedMessage
import wy.android.vm.vmailib.message.BleDataSentMessage
import wy.android.vm.vmailib.message.BleFileDownloadMessage
import wy.android.vm.vmailib.message.CommandResultMessage
import wy.android.vm.vmailib.message.DeviceRecordStatusMessage
import wy.android.vm.vmailib.message.DeviceSNMessage
import wy.android.vm.vmailib.message.ElectricMessage
import wy.android.vm.vmailib.message.FirmwareMessage
import wy.android.vm.vmailib.message.FtpInfoReadyMessage
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.message.PilotLampMessage
import wy.android.vm.vmailib.message.PowerOffMessage
import wy.android.vm.vmailib.message.RemoveFileMessage
import wy.android.vm.vmailib.message.ScanMessage
import wy.android.vm.vmailib.message.StorageSpaceMessage
import wy.android.vm.vmailib.message.SwitchStatusMessage
import wy.android.vm.vmailib.model.FtpModel
import wy.android.vm.vmailib.model.OpusDecoderModel
import wy.android.vm.vmailib.model.WavRecorderModel
import wy.android.vm.vmailib.ota.OtaCommandProtocol
import wy.android.vm.vmailib.ota.PuyuanVersionProtocol
import wy.android.vm.vmailib.ota.WifiSwitchProtocol
import wy.android.vm.vmailib.util.ChecksumCalculatorUtils
import wy.android.vm.vmailib.util.HexConverter
import wy.android.vm.vmailib.util.Timer
import wy.android.vm.vmailib.util.byte2Int
import wy.android.vm.vmailib.util.byteArrayToBCD

/**
 * mEventBus and mCommandManager are lateinit and are created in onCreate, so no public method may
 * be called before the service is created.
 */
class AIMeetService : Service() {
    /**
     * Created in onCreate and handed out by onBind; it stays null until onCreate has run.
     */
    private var aiMeetServiceBinder: AIMeetServiceBinder? = null

    /**
     * Created on first use by connect2Ftp or uploadFirmwareToFtp. While it is null, getDeviceFiles
     * reports a null list and downLoadFile and exitFtp do nothing.
     */
    var mFtpModel: FtpModel? = null

    /**
     * Created and started by startThread, and replaced if it is no longer alive. onTaskRemoved and
     * onDestroy quit it safely, so tasks already queued still run.
     */
    private var handlerThread: HandlerThread? = null

    /**
     * Subscribed to mEventBus in onCreate. removeEventListeners releases it and calls init again,
     * because clearing the bus also removes its subscription.
     */
    internal lateinit var mCommandManager: CommandManager

    /**
     * Created when a meeting starts or restarts with a record id. The task posted to the handler
     * thread by stopMeet or onMeetError releases it and sets it back to null.
     */
    var mAudioProcess: AudioProcessingManager? = null

    /**
     * A fresh buffer is created for each start or restart that has a record id. stopMeet and
     * onMeetError reset it and drop it.
     */
    private var mPcmBuffer: ByteArrayOutputStream? = null

    /**
     * Every message produced here goes through dispatchEvent to this bus.
     */
    private lateinit var mEventBus: EventBus<VMPenEventType>

    // 命令发送速率限制：保证相邻命令发送间隔 >= CMD_SEND_MIN_INTERVAL_MS
    @Volatile private var nextCmdSendTimeMs: Long = 0L

    // 服务协程作用域（主线程）
    private val job: CompletableJob = Job()
    /**
     * Runs on the main dispatcher and is tied to job. onTaskRemoved and onDestroy cancel job,
     * which also cancels children launched with Dispatchers.IO. job is never replaced, so later
     * launches start already cancelled.
     */
    val serviceScope = CoroutineScope(Dispatchers.Main + job)

    // 输出流
    var mBleDownloadOutputStream: FileOutputStream? = null
    /**
     * The file the BLE download writes into. cleanupBleDownload deletes whatever this field points
     * to, so a completed download clears the field first to keep its file.
     */
    var mBleDownloadFile: File? = null
    /**
     * Payload size taken from packet 0. Zero means packet 0 has not arrived yet. Every later
     * packet must carry exactly this many bytes.
     */
    var mBleDownloadPacketSize = 0 //每包大小
    /**
     * Number of the last packet written. It appears only in the completion log line.
     */
    var mBleDownloadCurrentPackage = 0//当前下载到第几包
    /**
     * Running total of payload bytes written, reported as bytesRead in progress and success
     * messages.
     */
    var mBleDownloadBytes = 0L

    // 音频解码模型（延迟初始化）
    private val mDecoderModel by lazy { OpusDecoderModel() }

    // ===== OTA升级相关字段 =====
    private var mUpgradeTotalPackets = 0

    /**
     * The whole firmware image for the BLE upgrade. getUpgradeBytesSegment cuts it into 240-byte
     * segments by packet number, and it stays null if readFileToByteArray failed.
     */
    private var mUpgradeBytes: ByteArray? = null
    /**
     * The single pending download watchdog. Every valid packet replaces it, and it is removed on
     * completion, cancel or failure.
     */
    var mDownloadTimeoutRunnable: Runnable? = null

    /**
     * Last battery level reported by a 0x01 reply.
     */
    private var electric: Int = 0

    /**
     * Called as (success, code, message). The codes used here are 0 for a successful FTP login, -1
     * for a timeout or connect error, and -2 when the port reply is not a number.
     */
    var mFtpCallback: ((Boolean, Int, String) -> Unit)? = null

    /**
     * Filled by the 0x0B reply and handed to mReadWifiCallback once the 0x87 hotspot-open reply
     * succeeds.
     */
    private var mSSID: String? = null
    /**
     * Filled by the 0x0C reply and reported together with mSSID.
     */
    private var mPassword: String? = null

    /**
     * Set by readWifiInfo and invoked at most once per read. Either the 0x87 open reply or
     * readWifiRunnable invokes it, and each clears it afterwards.
     */
    private var mReadWifiCallback: ((ssid: String?, password: String?, isSuccess: Boolean) -> Unit)? =
        null

    // 读取WiFi信息超时
    private var readWifiRunnable = Runnable {
        // Posted 20 s after readWifiInfo starts. The 0x0B, 0x0C and 0x87 open replies remove it.
        mReadWifiCallback?.invoke(null, null, false)
        mReadWifiCallback = null
    }
    /**
     * Filled one field at a time by the 0x03 to 0x06 replies, or all at once from saved OTA info.
     * getFtpInfoForOta polls these fields, and values from an earlier read stay in place until
     * they are overwritten.
     */
    var mFtpInfo = FtpInfo()

    /**
     * The 0x0A usage-log reply needs deviceId from this object and drops the whole reply while it
     * is null.
     */
    private var mDeviceInfo: RecorderBean? = null

    /** FTP OTA 升级的版本号，0x90 应答成功时随固件消息下发 */
    private var mFtpOtaVersion: String? = null

    /** 文件列表分包接收缓存 */
    private var mFileListBuffer: ByteArrayOutputStream? = null
    /**
     * Holds the file count announced by a buffered first list packet, not a byte length. The final
     * 0x2D packet must parse at least this many files before the list is dispatched.
     */
    private var mFileListExpectedLength = 0
    /**
     * True from an incomplete 0x13 or 0xB4 packet until the closing 0x2D packet or a new
     * connectDevice. While it is true, a new first packet falls through every branch and is
     * dropped.
     */
    private var mFileListIsReceiving = false


    // 用于接收强制停止广播
    private val forceStopReceiver = object : BroadcastReceiver() {
        // The receiver is registered with a package-scheme filter in onCreate, so the package name
        // arrives as the scheme-specific part of the intent data.
        override fun onReceive(context: Context, intent: Intent) {
            // 仅响应“本应用包被重启/被强制停止”相关广播，避免其他应用被强制停止时误断开设备
            val targetPackage = intent.data?.schemeSpecificPart
            // An intent without data gives a null package, passes this check and is then judged by
            // its action alone.
            if (targetPackage != null && targetPackage != context.packageName) {
                Log.d(TAG, "忽略无关应用重启广播: package=$targetPackage, action=${intent.action}")
                return
            }

            // Reacts to the platform package-restarted action and to the vendor force-stop action
            // registered in onCreate. Any other action does nothing.
            if (Intent.ACTION_PACKAGE_RESTARTED == intent.action ||
                "com.huawei.android.intent.action.FORCE_STOP" == intent.action
            ) {
                // Uses the normal disconnect path, which acts only when the MAC matches the
                // current device.
                mCurBleDevice?.mac?.let { disconnectDevice(it) }
            }
        }
    }

    /**
     * Set by startBleDownloadFile and overwritten by the name echoed in the 0x84 reply. When it is
     * blank, cancelBleDownload sends no cancel command.
     */
    var mBleDownloadFileName = ""

    /** 下载文件包总数 */
    var mBleDownloadTotalPackages = 0

    /**
     * Each tick goes to updateMeetTime. The meeting methods start, pause and reset this timer in
     * step with the state they report.
     */
    var mMeetTimer: Timer = Timer(onUpdate = {
        updateMeetTime(it)
    })
    /**
     * Recorder of the current meeting. Its mRecordId decides whether a start or restart for the
     * same id keeps the open file or replaces it.
     */
    var mWavRecorder: WavRecorderModel? = null

    /**
     * Handler on penThread. Decode tasks, recorder closing and MP3 conversion are posted here, so
     * they run in the order they were posted.
     */
    var mThreadHandler: Handler? = null

    /**
     * Main-looper handler that hosts every timeout Runnable and the delayed command sends.
     */
    internal val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Minimum gap between two frames, shared by the data and record channels.
     */
    private val CMD_SEND_MIN_INTERVAL_MS = 100L


    /**
     * The device being connected or already connected. disconnectDevice sets it back to null.
     */
    var mCurBleDevice: BleDevice? = null

    /**
     * Current meeting state, set by updateMeetState before each status event. stopMeet and
     * onMeetError then set it to Ready without sending an event.
     */
    internal var meetState: LiveMeetState = LiveMeetState.None
    /**
     * Written only by updateBleState. isBleConnected and the 0x91 reply handler read it.
     */
    private var bleState: BleState = BleState.None

    /**
     * The FFF0 service with FFF2 carries the data channel, and the FFE0 service with FFE2 carries
     * the record channel. subscribeForConnection subscribes to these pairs, and disconnectDevice
     * removes their notify callbacks.
     */
    val UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
    val UUID_FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb"
    val UUID_FFF2 = "0000fff2-0000-1000-8000-00805f9b34fb"
    val UUID_SERVICE_RECORD = "0000ffE0-0000-1000-8000-00805f9b34fb"
    val UUID_FFE1_RECORD = "0000ffE1-0000-1000-8000-00805f9b34fb"
    val UUID_FFE2_RECORD = "0000ffE2-0000-1000-8000-00805f9b34fb"

    // 鉴权失败时传给 failConnection 的连接代次
    @Volatile
    var connectionGeneration = 0L

    /**
     * Connection timeout currently posted on mHandler. A 0x91 reply that completes readiness
     * cancels it, and so do failConnection and connectDevice.
     */
    var connectionTimeout: Runnable? = null

    /**
     * Its ready flag gates sendBleCMD (except for 0x91), sendRecordCMD, both callback-registering
     * senders and getConnectedDeviceMac. The 0x91 reply sets authenticated.
     */
    val connectionReadiness: BleConnectionReadiness = BleConnectionReadiness()

    /**
     * 录音通道通知回调：文件数据包、实时音频、0x50 应答以及录音状态（0x02/0x80/0xA8）
     */
    private val recordNotifyCallback = object : BleNotifyCallback() {
        // Packets shorter than 5 bytes cannot hold a header, a command and a state, so they are
        // dropped.
        override fun onCharacteristicChanged(data: ByteArray?) {
            if (data == null || data.size < 5) {
                return
            }

            // The isLoggable check avoids building a log string for every audio packet.
            if (Log.isLoggable("recordNotifyCallback", Log.VERBOSE)) {
                Log.v("recordNotifyCallback", "Received audio packet: ${data.size} bytes")
            }

            // 文件数据包：以 FF FF FF 开头
            if (data.size >= 8 && (data[0].toInt() and 0xFF) == 0xFF && (data[1].toInt() and 0xFF) == 0xFF && (data[2].toInt() and 0xFF) == 0xFF) {
                handleBleFileData(data)
                return
            }

            // 动态识别包格式（兼容1字节/2字节长度）
            val cmd: Int
            val length: Int
            val cmdOffset: Int

            // Example: FF 01 02 80 gives length 0x0102 = 258, cmd 0x80 and cmdOffset 3. Any other
            // first byte uses the one-byte layout, so 5A 10 80 gives length 16, cmd 0x80 and
            // cmdOffset 2.
            if ((data[0].toInt() and 0xFF) == 0xFF) {
                // 0xFF格式：2字节长度
                length = (data[1].toInt() and 0xFF shl 8) or (data[2].toInt() and 0xFF)
                cmd = data[3].toInt() and 0xFF
                cmdOffset = 3
            } else {
                length = data[1].toInt() and 0xFF
                cmd = data[2].toInt() and 0xFF
                cmdOffset = 2
            }

            // 实时音频数据：包长247且命令字后一字节为0x90
            if (data.size == 247 && (0xFF and data[cmdOffset + 1].toInt()) == 0x90) {
                val pcmData = data.sliceArray((cmdOffset + 2) until (data.size - 2))
                try {
                    // 解码数据
                    if (mThreadHandler == null) {
                        startThread()
                    }
                    // The recorder is captured now. If stopMeet clears mWavRecorder before this
                    // task runs, the packet still goes to its own recorder, and stopMeet posts the
                    // close after the queued decode tasks.
                    val recorder = mWavRecorder
                    mThreadHandler?.post {
                        mDecoderModel.decoderData(pcmData) { pcm ->
                            recorder?.writePcmData(pcm)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }

            // Only 0x02, 0x80, 0xA8 and 0x50 are handled on this channel; any other command
            // returns here. 0x50 is answered in place, and the other three fall through to the
            // status parsing below.
            if (cmd != 0x02) {
                if (cmd == 0x50) {
                    if (data.size < cmdOffset + 4) {
                        return
                    }
                    // The same bytes are tried first as a bind/unbind reply (subCommand 1) and
                    // then as a discharge-switch reply (subCommand 2). The data channel does the
                    // same for 0x50.
                    val shellProto = DeviceBindProtocol.parseResponse(data, cmdOffset)
                    if (shellProto != null) {
                        dispatchEvent(
                            CommandResultMessage(
                                this@AIMeetService,
                                0x50,
                                shellProto.success,
                                shellProto.result,
                                if (!shellProto.success) "设备绑定/解绑失败" else null,
                                1,
                                shellProto.action
                            )
                        )
                        return
                    }
                    val p = DischargeProtocol.parseResponse(data, cmdOffset)
                    if (p == null) {
                        Log.w(TAG, "0x50 应答解析失败: ${HexConverter.bytesToHex(data)}")
                        return
                    }
                    dispatchEvent(
                        CommandResultMessage(
                            this@AIMeetService,
                            0x50,
                            p.success,
                            p.result,
                            if (!p.success) "放电开关操作失败" else null,
                            2,
                            p.action
                        )
                    )
                    return
                }
                if (cmd != 0x80 && cmd != 0xA8) return
            }

            // The state byte always follows the command byte. The 13-byte record id follows the
            // state, or follows the extra parameter byte for 0x80.
            val state = data[cmdOffset + 1]

            var parameter: Int? = null
            var recordOffset = cmdOffset + 2  // state后就是recordId

            // 处理parameter存在的情况
            if (cmd == 0x80) {
                if (cmdOffset + 2 >= data.size) {
                    return
                }
                // The parameter is read unsigned, so 0xFE and 0xFF give 254 and 255.
                parameter = data[cmdOffset + 2].toInt() and 0xFF
                recordOffset += 1
            }
            // When 0xA8 reports state 1, the device is already recording. Reusing the current
            // recorder id makes startMeet keep the open file. With no recorder, a new file is
            // named unknown_ plus the current milliseconds.
            if (cmd == 0xA8 && state == 0x01.toByte()) {
                // 设备正在录音
                val recordId = mWavRecorder?.mRecordId ?: "unknown_${System.currentTimeMillis()}"
                Log.d("BCD", "A8命令 设备正在录音 recordId=$recordId")
                startMeet(recordId)
                return
            }

            // 处理recordId（前12字节 + 后1字节）
            val recordIdStart = recordOffset
            val recordIdEnd = recordOffset + 13 // 12字节 + 1字节

            // Fewer than 13 id bytes drop the packet without changing the meeting state.
            if (recordIdEnd > data.size) {
                return // 数据不足，跳过
            }

            val recordIdBytes = data.sliceArray(recordIdStart until recordIdEnd)

            val recordIdHex = HexConverter.bytesToHex(recordIdBytes)
            if (recordIdHex == null) {
                return // 转换失败，跳过
            }

            // The hex text is split after its 12th character. If bytesToHex gives two characters
            // per byte, 13 bytes become 26 characters: 12 characters, an underscore, then 14
            // characters.
            val recordId = recordIdHex.take(12) + "_" + recordIdHex.drop(12)

            //获取当前录音状态
            val recordState = LiveMeetState.parseState(state.toInt(), parameter)

            Log.d("BCD", "长度=$length  state=${state.toInt()} parameter=${parameter ?: -1} recordId=$recordId recordState=$recordState")

            when (recordState) {
                LiveMeetState.Starting -> {
                    // 设备开始录音
                    startMeet(recordId)
                }

                LiveMeetState.Pause -> {
                    // 录音暂停
                    pauseMeet()
                }

                LiveMeetState.ReStarting -> {
                    // 录音恢复
                    reStartMeet(recordId)
                }

                LiveMeetState.Stop -> {
                    // 录音结束
                    stopMeet(recordId)
                }

                else -> {
                    onMeetError(recordId, recordState)
                }
            }
        }

        override fun onNotifySuccess() {
        }

        override fun onNotifyFailure(exception: BleException) {
        }
    }

    private val bleNotifyCallback = object : BleNotifyCallback() {
        // Data-channel replies share the record channel's header rule. Most handlers below still
        // read fixed indices such as byte 3, which is the first byte after the command in the
        // one-byte layout.
        override fun onCharacteristicChanged(data: ByteArray?) {
            if (data == null || data.size < 5) return

            val hex = HexConverter.bytesToHex(data) ?: ""
            Log.d("bleNotifyCallback", hex)

            // 动态判断包头格式，处理不同的长度字节情况
            val header = data[0].toInt() and 0xFF
            val length: Int
            val cmd: Int
            val cmdOffset: Int
            val payloadOffset: Int

            // payloadOffset is the first byte after the command: 4 in the FF layout and 3
            // otherwise.
            if (header == 0xFF) {
                // 包头0xFF格式：[0xFF][长度高字节][长度低字节][命令字]
                length = (data[1].toInt() and 0xFF shl 8) or (data[2].toInt() and 0xFF)
                cmd = data[3].toInt() and 0xFF
                Log.d(TAG, "包头0xFF，使用2字节长度格式: cmd=0x${String.format("%02X", cmd)}, length=$length")
                payloadOffset = 4
                cmdOffset = 3
            } else {
                // 包头0x5A格式：[0x5A][长度][命令字]
                length = data[1].toInt() and 0xFF
                cmd = data[2].toInt() and 0xFF
                Log.d(TAG, "包头0x${String.format("%02X", header)}，使用1字节长度格式: cmd=0x${String.format("%02X", cmd)}, length=$length")
                payloadOffset = 3
                cmdOffset = 2
            }

            // Every reply of at least 5 bytes is published as BleDataReceivedMessage before the
            // per-command handling, so commands not listed below still reach raw listeners.
            dispatchEvent(BleDataReceivedMessage(this@AIMeetService, hex, cmd, "接收命令: 0x${String.format("%02X", cmd)}"))

            val protocolType = if (header == 0xFF) {
                "2字节长度格式(包头0xFF)"
            } else {
                "1字节长度格式(包头0x5A)"
            }
            Log.d(TAG, "BLE收到数据: $hex, 格式=$protocolType, cmd=0x${String.format("%02X", cmd)}, cmdOffset=$cmdOffset")


            when (cmd) {
                0x01 -> {
                    // 电量查询应答
                    val batteryLevel = data[3].toInt() and 0xFF
                    electric = batteryLevel
                    Log.d(TAG, ">>> [0x01] 电量查询应答: raw=$hex, 电量值=$batteryLevel%")
                    dispatchEvent(ElectricMessage(this@AIMeetService, VMPenEventType.PenElectricEvent, batteryLevel))
                }

                0x03 -> { // ftpAddress
                    // 取消FTP ADDRESS超时回调
                    mHandler.removeCallbacks(getFtpRunnable)
                    // The length byte counts the command, the payload and two checksum bytes, as
                    // sendBleCMD does with cmd.size + 2. So bytes 3 up to length are the payload:
                    // length 15 gives 12 address bytes at indices 3 to 14.
                    val address = data.sliceArray(3 until minOf(length, data.size))
                    mFtpInfo.address = String(address)
                    Log.d(TAG, "address=${mFtpInfo.address}")

                    getFtpPort()
                    dispatchEvent(CommandResultMessage(this@AIMeetService, 0x03, true, this@AIMeetService.mFtpInfo.address))
                }

                0x04 -> { // ftpPort
                    // 取消FTP PORT超时回调
                    mHandler.removeCallbacks(getFtpRunnable)
                    val port = data.sliceArray(3 until minOf(length, data.size))
                    try {
                        // The port arrives as ASCII digits. Text that is not a number reports code
                        // -2 and clears the callback, and the chain stops here.
                        mFtpInfo.port = String(port).toInt()
                        Log.d(TAG, "port=${mFtpInfo.port}")

                        getFtpAccount()
                        dispatchEvent(CommandResultMessage(this@AIMeetService, 0x04, true, this@AIMeetService.mFtpInfo.port))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        mFtpCallback?.invoke(false, -2, "端口解析失败")
                        mFtpCallback = null
                        dispatchEvent(CommandResultMessage(this@AIMeetService, 0x04, false, errorMsg = "端口解析失败"))
                    }
                }

                0x05 -> { // ftpAccount
                    // 取消FTP account超时回调
                    mHandler.removeCallbacks(getFtpRunnable)
                    val account = data.sliceArray(3 until minOf(length, data.size))
                    mFtpInfo.account = String(account)

                    Log.d(TAG, "account=${mFtpInfo.account}")
                    getFtpPwd()
                    dispatchEvent(CommandResultMessage(this@AIMeetService, 0x05, true, this@AIMeetService.mFtpInfo.account))
                }

                0x06 -> { // ftpPassword
                    // 取消超时回调
                    mHandler.removeCallbacks(getFtpRunnable)
                    // 使用统一的函数解析密码
                    val pwd = ChecksumCalculatorUtils.hotspotPasswordGetReply(data)
                    mFtpInfo.pwd = pwd
                    Log.d(TAG, "FTP信息已获取完整: ${mFtpInfo.address}:${mFtpInfo.port}, account=${mFtpInfo.account}")
                    dispatchEvent(FtpInfoReadyMessage(this@AIMeetService, mCurBleDevice?.mac ?: "", mFtpInfo))
                    dispatchEvent(CommandResultMessage(this@AIMeetService, 0x06, true, this@AIMeetService.mFtpInfo))
                    // The FTP login is posted only when connectFtp left a callback.
                    // getFtpInfoForOta watches mFtpInfo instead.
                    if (mFtpCallback != null) mHandler.post(connectFtpRunnale)
                }

                0x17 -> {
                    // 硬件版本应答
                    handleHardwareVersionResponse(data, cmdOffset, hex)
                }

                0x18 -> {
                    // 设备SN查询应答
                    val response = DeviceSnProtocol.parseResponse(data, cmdOffset)
                    if (response == null) {
                        Log.w(TAG, ">>> [0x18] 设备SN查询应答解析失败: raw=$hex")
                    } else if (response.success) {
                        Log.d(TAG, ">>> [0x18] 设备SN查询应答: sn=${response.sn}")
                        dispatchEvent(DeviceSNMessage(this@AIMeetService).apply {
                            this.sn = response.sn
                            this.cmd = DeviceSNMessage.CMD_REAL_SN
                        })
                    } else {
                        Log.w(TAG, ">>> [0x18] 设备SN查询应答失败: result=0x${String.format("%02X", response.result)}")
                    }
                }

                0x0A -> {
                    // 使用记录上传(历史)，每条记录8字节
                    val usageLogs = mutableListOf<UsageLogRequest>()
                    // Without device info the whole reply is dropped before any event is sent.
                    val deviceId = mDeviceInfo?.deviceId ?: return
                    var offset = 3
                    // 解析数据
                    while (offset < length + 3 && data.size > offset + 8) {
                        val durationByte = data.sliceArray(offset..(offset + 5))
                        offset += 6
                        val typeByte = data.sliceArray(offset..(offset + 1))
                        offset += 2

                        val duration = byteArrayToBCD(durationByte)
                        val type = byte2Int(typeByte)
                        usageLogs.add(UsageLogRequest(type, duration, deviceId))
                    }
                    dispatchEvent(CommandResultMessage(this@AIMeetService, 0x0A, true, usageLogs))

                    serviceScope.launch {
                    }
                }

                0x0D -> {
                    // 检测新文件应答
                    val value = data[3]
                    // The parameter is read unsigned, so 0xFF means Wi-Fi is not supported.
                    val result = when (value.toInt() and 0xFF) {
                        0 -> "无新文件"
                        1 -> "有新文件"
                        255 -> "不支持WiFi功能"
                        else -> "未知($value)"
                    }
                    Log.d(TAG, ">>> [0x0D] 检测新文件应答: raw=$hex, parameter=${value.toInt()}, 结果=$result")
                    // The event gets the unsigned value, so 0xFF arrives as 255.
                    dispatchEvent(NewFileImportMessage(this@AIMeetService, value.toInt() and 0xFF))
                }

                0x09 -> {
                    // Bytes 3 to 5 are read as characters and joined with dots, so "123" becomes
                    // 1.2.3. The 0x15 query is sent before the MAC check, so it goes out even when
                    // no device is set.
                    val versionBytes = data.sliceArray(3 until minOf(6, data.size))
                    val firmwareVer = String(versionBytes)
                    Log.d(TAG, ">>> [0x09] 版本查询应答: firmwareVer=${firmwareVer})")

                    // 发送 MCU 版本查询指令 (0x15)
                    Log.d(TAG, ">>> [0x15] 发送普元 MCU 版本查询")
                    sendBleCMD(PuyuanVersionProtocol.buildQueryCommand())
                    val macAddress = mCurBleDevice?.mac ?: return
                    val firmwareMessage = FirmwareMessage(this@AIMeetService, macAddress, "firmware_type_version")
                    firmwareMessage.version = firmwareVer.map { "$it." }.joinToString("").dropLast(1) // 移除末尾多余的点
                    dispatchEvent(firmwareMessage)
                }

                0x0F -> { // 存储信息返回
                    // The flag is 1 only when the storage values are valid. Example: byte 4 = 30
                    // gives total 100 and used 70. An invalid reply reports success false with
                    // both values 0.
                    val valid = data[3].toInt() and 0xFF == 1
                    var totalSpace: Long = 0
                    var usedSpace: Long = 0
                    if (valid && data.size >= 6) {
                        // 剩余存储空间: byte 4 is the free share in percent (unsigned), read only when
                        // the valid flag is 1 and at least 6 bytes arrived; used is the rest of 100.
                        totalSpace = 100
                        usedSpace = totalSpace - (data[4].toInt() and 0xFF)
                        Log.d("totalSpace ", totalSpace.toString())
                    }
                    dispatchEvent(
                        StorageSpaceMessage(
                            sender = this@AIMeetService,
                            type = VMPenEventType.StorageSpaceEvent,
                            success = valid,
                            totalSpace = totalSpace,
                            usedSpace = usedSpace
                        )
                    )
                }

                0x84 -> {
                    // 开始BLE文件下载应答
                    if (data.size < 10) return
                    // A flag of 0 reports STATUS_FILE_NOT_FOUND and clears the download state,
                    // including the file opened by startBleDownloadFile.
                    val existFlag = (data[cmdOffset + 1].toInt() and 0xFF)
                    if (existFlag == 0) {
                        Log.e(TAG, "[0x84] 文件不存在: $mBleDownloadFileName")
                        dispatchEvent(BleFileDownloadMessage(this@AIMeetService).apply {
                            fileName = mBleDownloadFileName
                            status = BleFileDownloadMessage.STATUS_FILE_NOT_FOUND
                        })
                        cleanupBleDownload()
                    } else {
                        // The name fills everything between the flag and the last 8 bytes after
                        // the command. Example: a 20-byte one-byte-layout reply gives a 10-byte
                        // name at bytes 4 to 13, then a 3-byte big-endian packet count at bytes 14
                        // to 16; 00 01 2C means 300 packets.
                        val fileNameLength = data.size - cmdOffset - 8
                        if (fileNameLength > 0) {
                            val fileNameEnd = cmdOffset + 2 + fileNameLength

                            // 检查索引是否越界
                            if (fileNameEnd + 5 <= data.size) {
                                mBleDownloadFileName = String(data, cmdOffset + 2, fileNameLength, Charsets.US_ASCII)
                                val b0 = (data[fileNameEnd].toInt() and 0xFF)
                                val b1 = (data[fileNameEnd + 1].toInt() and 0xFF)
                                val b2 = (data[fileNameEnd + 2].toInt() and 0xFF)
                                mBleDownloadTotalPackages = (b0 shl 16) or (b1 shl 8) or b2
                                Log.d(TAG, "[0x84] BLE文件下载开始: $mBleDownloadFileName, 总包数=$mBleDownloadTotalPackages")

                                // No event is sent at this point; the first progress message comes
                                // with packet 0. The total must be known first because
                                // BleFilePacket.parse checks packet numbers against it.
                                return
                            }
                        }
                        Log.e(TAG, "[0x84] 应答数据长度不足，无法解析包数量, size=${data.size}")
                    }
                }

                0x85 -> {
                    val reply = data[3]
                    dispatchEvent(PowerOffMessage(this@AIMeetService, reply))
                }

                0x14 -> {
                    // 0x14 BLE设备信息查询应答：CPU ID(16字节) + 音频格式标志位 + 实时整理标志位
                    val cpuId = String(data.sliceArray(3 until minOf(19, data.size))).trim { it.isWhitespace() || it == '\u0000' }

                    val audioFormat = if (data.size > 19) data[19].toInt() and 0xFF else 0
                    val realtimeTranscribe = if (data.size > 20) data[20].toInt() and 0xFF else 0

                    Log.d(TAG, ">>> [0x14] 设备信息查询应答: cpuId=$cpuId, audioFormat=$audioFormat, realtimeTranscribe=$realtimeTranscribe")
                    dispatchEvent(DeviceSNMessage(this@AIMeetService).apply {
                        this.sn = cpuId
                        this.cmd = DeviceSNMessage.CMD_CPU_ID
                    })
                }

                0x15 -> {
                    // 0x15 普元 MCU 版本查询应答
                    val response = PuyuanVersionProtocol.parseResponse(data, cmdOffset)
                    if (response == null) {
                        Log.w(TAG, ">>> [0x15] 普元 MCU 版本查询应答无效: raw=$hex")
                        return
                    }
                    Log.d(TAG, ">>> [0x15] 普元 MCU 版本查询应答: type=0x${String.format("%02X", response.mcuType)}, version=${response.version}")
                    val macAddress = mCurBleDevice?.mac ?: return
                    val firmwareMessage = FirmwareMessage(this@AIMeetService, macAddress, "firmware_type_puyuan_version")
                    firmwareMessage.version = response.displayVersion
                    dispatchEvent(firmwareMessage)
                }

                // WiFi开关：0x87
                0x87 -> {
                    // 使用协议类解析响应
                    val response = WifiSwitchProtocol.parseResponse(data, cmdOffset)
                    if (response == null) {
                        Log.e(TAG, ">>> [0x87] WiFi开关应答长度不足: ${data.size}")
                        return
                    }

                    val actionText = if (response.action == 1) "开启" else "关闭"
                    Log.d(TAG, ">>> [0x87] WiFi开关应答: action=${response.action}, result=${response.result}, success=${response.success}")

                    // 回调给原有的mReadWifiCallback
                    if (response.action == 1 && mReadWifiCallback != null) {
                        mHandler.removeCallbacks(readWifiRunnable)
                        if (response.success) {
                            mReadWifiCallback?.invoke(mSSID, mPassword, true)
                        } else {
                            mReadWifiCallback?.invoke(null, null, false)
                        }
                        mReadWifiCallback = null
                    }

                    dispatchEvent(CommandResultMessage(
                        this@AIMeetService,
                        0x87,
                        success = response.success,
                        data = response.result,
                        errorMsg = if (!response.success) "${actionText}WiFi热点失败 (错误码: 0x${String.format("%02X", response.result)})" else null
                    ))
                }

                0x88 -> {
                    // 设备请求升级包
                    mHandler.removeCallbacks(upgradeRunnable)
                    val packet = bytesToIntLittleEndian(data[3], data[4])
                    sendUpgrade(packet)
                }

                0x89 -> {
                    // 升级包应答，0 表示升级完成
                    mHandler.removeCallbacks(upgradeRunnable)
                    val packet = bytesToIntLittleEndian(data[3], data[4])
                    // A number of 0 reports a completed BLE upgrade. Any other number is answered
                    // like 0x88 by sending that packet.
                    if (packet == 0) {
                        val macAddress = mCurBleDevice?.mac ?: return
                        dispatchEvent(FirmwareMessage(this@AIMeetService, macAddress, "firmware_type_upgrade_success"))
                    } else {
                        sendUpgrade(packet)
                    }
                }

                0x50 -> {
                    // At least 4 bytes from the command offset are needed before either 0x50
                    // parser is tried.
                    if (data.size < cmdOffset + 4) return
                    val shellProto = DeviceBindProtocol.parseResponse(data, cmdOffset)
                    if (shellProto != null) {
                        dispatchEvent(
                            CommandResultMessage(
                                this@AIMeetService,
                                0x50,
                                success = shellProto.success,
                                data = shellProto.result,
                                errorMsg = if (!shellProto.success) "设备绑定/解绑失败" else null,
                                subCommand = 1,
                                action = shellProto.action
                            )
                        )
                    } else {
                        val p = DischargeProtocol.parseResponse(data, cmdOffset)
                        if (p != null) {
                            dispatchEvent(
                                CommandResultMessage(
                                    this@AIMeetService,
                                    0x50,
                                    success = p.success,
                                    data = p.result,
                                    errorMsg = if (!p.success) "放电开关操作失败" else null,
                                    subCommand = 2,
                                    action = p.action
                                )
                            )
                        } else {
                            Log.w(TAG, "0x50 应答解析失败(FFF2): ${HexConverter.bytesToHex(data)}")
                        }
                    }
                }

                0x0E, 0x95 -> {
                    // 指示灯状态
                    val lampOn = data[3].toInt() != 0
                    // The 0x95 variant carries an extra byte that is read signed, so 0xFF arrives
                    // as -1.
                    val lampParam = if (cmd == 0x95) data[4].toInt() else null
                    dispatchEvent(PilotLampMessage(this@AIMeetService, lampOn, lampParam))
                }

                0x73 -> {
                    // 设备开关状态
                    if (data.size >= 9) {
                        val switch1 = data[3].toInt() != 0
                        val switch2 = data[4].toInt() != 0
                        val switch3 = data[5].toInt() != 0
                        val switch4 = data[6].toInt() != 0
                        val value1 = data[7].toInt() and 0xFF
                        val value2 = data[8].toInt() and 0xFF
                        dispatchEvent(
                            SwitchStatusMessage(
                                this@AIMeetService,
                                VMPenEventType.DeviceSwitchStatusEvent,
                                mCurBleDevice?.mac ?: "",
                                switch1, switch2, switch3, switch4, value1, value2
                            )
                        )
                    }
                }

                0x13, 0xB4, 0x1D, 0x2D -> {
                    // 文件列表应答：0x13/0xB4 为首包，0x1D/0x2D 为续包（0x2D 为最后一包）
                    // Bytes after the header: the 2-byte length of an FF packet; for a 5A packet its
                    // length byte less the command and the 2 CRC bytes, so it parses on its own.
                    val length2 = if (header == 0xFF) length else length - 3
                    Log.d(TAG, "收到文件列表响应 cmd=0x${String.format("%02X", cmd)}, length2=$length2")

                    if (data.size < payloadOffset) {
                        Log.e(TAG, "数据长度不足: data.size=${data.size}, payloadOffset=$payloadOffset")
                        return
                    }

                    // 计算可用数据长度（不超过data.size - payloadOffset）
                    val availableLength = minOf(length2, data.size - payloadOffset)
                    val payloadData = if (availableLength > 0) {
                        data.sliceArray(payloadOffset until payloadOffset + availableLength)
                    } else {
                        ByteArray(0)
                    }

                    Log.d(TAG, "payloadData 大小: ${payloadData.size}, 期望长度: $length2, 实际提取: $availableLength")

                    if ((cmd == 0x13 || cmd == 0xB4) && !mFileListIsReceiving && payloadData.size >= 2) {
                        // 第一包：检查数据是否完整
                        val needWaitNextPacket = length2 + 3 > data.size
                        Log.d(TAG, "0x13/0xB4 第一包，length2=$length2, data.size=${data.size}, needWaitNextPacket=$needWaitNextPacket")
                        if (needWaitNextPacket) {
                            // 先读取文件数量来设置缓冲区大小
                            val fileCount = (payloadData[0].toInt() and 0xFF shl 8) or (payloadData[1].toInt() and 0xFF)
                            Log.d(TAG, "0x13/0xB4 数据不完整，文件数量: $fileCount，继续等待下一包")
                            // The buffer keeps the 2 count bytes, so the final parse reads the
                            // count again. The size passed here is only the starting capacity; the
                            // buffer grows as needed.
                            mFileListBuffer = ByteArrayOutputStream(fileCount * 70 + 2)
                            mFileListBuffer?.write(payloadData)
                            mFileListIsReceiving = true
                            mFileListExpectedLength = fileCount
                        } else {
                            Log.d(TAG, "0x13/0xB4 数据完整，直接解析")
                            try {
                                val files = parseAudioFileList(payloadData)
                                Log.d(TAG, "0x13/0xB4 直接解析，解析到 ${files.size} 个文件")
                                // An empty list is reported too: the Wi-Fi transfer tells the user the card holds no files.
                                dispatchEvent(BleAudioFileListMessage(this@AIMeetService, files.size, files))
                            } catch (e: Exception) {
                                Log.e(TAG, "0x13/0xB4 直接解析失败: ${e.message}")
                            }
                        }
                    } else if ((cmd == 0x1D || cmd == 0x2D) && mFileListIsReceiving && mFileListBuffer != null) {
                        // 处理续包
                        mFileListBuffer?.write(payloadData)
                        Log.d(TAG, "0x${String.format("%02X", cmd)} 续包，当前缓存大小: ${mFileListBuffer?.size()}")

                        if (cmd == 0x2D) {
                            // 0x2D: 最后一包，解析缓存数据
                            val receivedData = mFileListBuffer?.toByteArray() ?: return
                            try {
                                val files = parseAudioFileList(receivedData)
                                // When fewer files parse than the first packet announced, nothing
                                // is dispatched and the receiving state is cleared so the next
                                // list can start.
                                if (files.size >= mFileListExpectedLength) {
                                    Log.d(TAG, "0x2D 数据完整，解析到 ${files.size} 个文件")
                                    dispatchEvent(BleAudioFileListMessage(this@AIMeetService, files.size, files))
                                    mFileListBuffer = null
                                    mFileListIsReceiving = false
                                    mFileListExpectedLength = 0
                                } else {
                                    Log.w(TAG, "0x2D 解析文件数不足: ${files.size} < $mFileListExpectedLength")
                                    mFileListBuffer = null
                                    mFileListIsReceiving = false
                                    mFileListExpectedLength = 0
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "0x2D 最后一包解析失败: ${e.message}")
                                mFileListBuffer = null
                                mFileListIsReceiving = false
                                mFileListExpectedLength = 0
                            }
                        }
                    } else if (payloadData.size >= 2 && !mFileListIsReceiving) {
                        // 单包完整数据，直接解析
                        try {
                            val files = parseAudioFileList(payloadData)
                            Log.d(TAG, "0x${String.format("%02X", cmd)} 单包解析，解析到 ${files.size} 个文件")
                            if (files.isNotEmpty()) {
                                dispatchEvent(BleAudioFileListMessage(this@AIMeetService, files.size, files))
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "0x${String.format("%02X", cmd)} 单包解析失败: ${e.message}")
                        }
                    }
                }

                0x90 -> {
                    // OTA升级命令应答
                    val result = data[3].toInt() and 0xFF
                    // This reply answers the FTP upgrade command from sendOtaUpgradeCommand. An
                    // accepted result reports success with the version saved by
                    // startFtpOtaUpgrade, and any other result goes to onFtpOtaFailed.
                    val accepted = OtaCommandProtocol.isAcceptedResponse(result)
                    Log.d(TAG, "OTA升级命令0x90应答: ${if (accepted) "成功" else "失败"} (0x${String.format("%02X", result)})")
                    if (accepted) {
                        val macAddress = mCurBleDevice?.mac ?: return
                        val firmwareMessage = FirmwareMessage(this@AIMeetService, macAddress, "firmware_type_upgrade_success")
                        firmwareMessage.version = mFtpOtaVersion
                        dispatchEvent(firmwareMessage)
                    } else {
                        onFtpOtaFailed("设备拒绝升级命令 (错误码: 0x${String.format("%02X", result)})")
                    }
                }
                0x91 -> {
                    // 设备鉴权应答
                    val authState = data[3].toInt() and 0xFF
                    val authSuccess = authState == 1
                    // Connection success is reported here only if the readiness object is ready
                    // once authenticated is set, and only once per connection. A successful reply
                    // that leaves it not ready changes nothing else here.
                    connectionReadiness.authenticated = authSuccess
                    if (connectionReadiness.ready && bleState != BleState.ConnectSuccess) {
                        // 取消连接超时检查
                        connectionTimeout?.let { mHandler.removeCallbacks(it) }
                        connectionTimeout = null
                        // 连接已就绪，发送连接成功
                        mCurBleDevice?.let { curBleDevice ->
                            updateBleState(curBleDevice.mac, BleState.ConnectSuccess)
                        }
                    } else if (!authSuccess) {
                        // 鉴权失败
                        failConnection(connectionGeneration)
                    }
                    Log.d(TAG, "设备鉴权应答: ${if (authSuccess) "成功" else "失败"}, state=$authState")
                    dispatchEvent(CommandResultMessage(
                        this@AIMeetService,
                        0x91,
                        success = authSuccess,
                        data = authState,
                        errorMsg = if (!authSuccess) "设备鉴权失败" else null
                    ))
                }
                0x92 -> {
                    // 删除文件应答
                    val removeState = data[3].toInt() and 0xFF
                    // Only state 1 counts as removed. The result is published both as
                    // RemoveFileMessage and as CommandResultMessage.
                    val removed = removeState == 1
                    dispatchEvent(RemoveFileMessage(this@AIMeetService, removed))
                    Log.d(TAG, "删除文件应答: ${if (removed) "成功" else "失败"}")
                    dispatchEvent(CommandResultMessage(
                        this@AIMeetService,
                        0x92,
                        success = removed,
                        data = removeState,
                        errorMsg = if (!removed) "删除文件失败" else null
                    ))
                }
                0x0B -> {
                    // 取消超时回调
                    mHandler.removeCallbacks(readWifiRunnable)
                    // The SSID uses the same payload bounds as the FTP replies. Receiving it
                    // immediately requests the password with 0x0C.
                    val data0 = data.sliceArray(3 until minOf(length, data.size))
                    mSSID = String(data0)
                    getWifiPwd()
                    dispatchEvent(CommandResultMessage(this@AIMeetService, 0x0B, true, mSSID))
                }
                0x0C -> {
                    // 取消超时回调
                    mHandler.removeCallbacks(readWifiRunnable)
                    // 使用统一的函数解析密码
                    val pwd = ChecksumCalculatorUtils.hotspotPasswordGetReply(data)
                    mPassword = pwd
                    // 发送0x87打开wifi热点
                    sendBleCMD(byteArrayOf(0x87.toByte(), 0x01))
                    dispatchEvent(
                        CommandResultMessage(
                            this@AIMeetService,
                            0x0C,
                            true,
                            mapOf("ssid" to mSSID, "pwd" to pwd)
                        )
                    )
                }
            }
        }

        override fun onNotifyFailure(exception: BleException) {
        }

        override fun onNotifySuccess() {
        }
    }

    val TAG = "AIMeetService"

    private val minBufferSize = 960

    /**
     * -1 means the next expected packet is 0. handleBleFileData passes this value plus 1 to
     * BleFilePacket.parse.
     */
    internal var mLastExpectedPackageNum = -1  // 跟踪期望的下一个包编号
    /**
     * The limit is measured from the last valid packet, not from the start of the download.
     */
    private val DOWNLOAD_TIMEOUT_MS = 30000L  // 30秒超时

    private val OTA_INFO_PREFS = "ota_info_prefs"
    private val OTA_INFO_KEY = "saved_ota_info"

    // 升级应答超时
    private var upgradeRunnable = Runnable {
        // Posted 2 s after each BLE upgrade send and removed by the next 0x88 or 0x89. If the
        // device stays silent, it reports an upgrade error with no device reply.
        val mac = mCurBleDevice?.mac ?: return@Runnable
        val message = FirmwareMessage(this, mac, "firmware_type_upgrade_error")
        message.errorMsg = "响应超时"
        dispatchEvent(message)
    }

    private var getFtpRunnable = Runnable {
        // Reports code -1 when any FTP step goes unanswered for 2 s. It does not clear
        // mFtpCallback.
        mFtpCallback?.invoke(false, -1, "响应超时")
    }
    private var connectFtpRunnale = Runnable {
        Log.d(TAG, "connectFtpRunnale")
        connect2Ftp()
    }

    /**
     * Runs [block] now, or delays it so that consecutive commands are at least
     * [CMD_SEND_MIN_INTERVAL_MS] apart.
     */
    private fun scheduleCmdSend(block: () -> Unit) {
        // Example: with nextCmdSendTimeMs at 0 and now at 1000, the block runs at once and the
        // next slot becomes 1100. Calls at 1020 and 1030 then wait 80 ms and 170 ms. Immediate
        // blocks run on the caller's thread; delayed ones run on the main looper.
        val now = SystemClock.elapsedRealtime()
        val delay = (nextCmdSendTimeMs - now).coerceAtLeast(0L)
        nextCmdSendTimeMs = now + delay + CMD_SEND_MIN_INTERVAL_MS
        if (delay > 0L) {
            mHandler.postDelayed({ block() }, delay)
        } else {
            block()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The bus must exist before CommandManager subscribes to it. The Ready event sent next
        // reaches only listeners already on the bus.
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
            addDataScheme("package")
        }
        // From Android 14 on, a receiver registered at runtime must declare whether it is
        // exported. Here it is registered as not exported.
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
        // Each scan runs for at most 20 s and, when UUIDs are given, only matches devices
        // advertising them. initScanRule must come before scan because scan uses the rule set
        // last.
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

            // Devices without a name are skipped. Every other result is sent with its scan record,
            // platform device and RSSI.
            override fun onScanning(result: BleDevice) {
                Log.d(TAG, "扫描到设备: ${result.getName()}, MAC: ${result.getMac()}, RSSI: ${result.getRssi()}")
                // 过滤掉设备名称为空或空白的设备
                val deviceName = result.getName()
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
            // The scanner instance is the lock. The scan is cancelled only while its state is
            // scanning, and any exception is logged and swallowed.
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
        // The local state must be ConnectSuccess and FastBle must also report the MAC as
        // connected.
        val device = mCurBleDevice ?: return false
        return bleState == BleState.ConnectSuccess &&
            BleManager.getInstance().isConnected(device.mac)
    }

    fun getConnectedDeviceMac(): String? {
        // Returns the MAC only once the connection is fully ready, not merely connected.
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

        // Example: a timeout captured at generation 3 fires after connectDevice raised it to 4, so
        // the check above ignores it. Raising it here makes the rest of this attempt's callbacks
        // stale too.
        connectionGeneration++
        connectionReadiness.reset()
        connectionTimeout?.let { mHandler.removeCallbacks(it) }
        connectionTimeout = null
        mCommandManager.cancelAllCallbacks()
        mCurBleDevice?.let {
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
        // The chosen callback is wrapped in ConnectionNotifyCallback together with the device, the
        // captured generation and the channel flag.
        val callback = if (isRec) recordNotifyCallback else bleNotifyCallback
        BleManager.getInstance().notify(
            device,
            if (isRec) UUID_SERVICE_RECORD else UUID_SERVICE,
            if (isRec) UUID_FFE2_RECORD else UUID_FFF2,
            ConnectionNotifyCallback(this, device, capturedGeneration, isRec, callback),
        )
    }

    /**
     * Connects to the BLE device with the given MAC address.
     *
     * Each call to [connectDevice] increments the [connectionGeneration] so that
     * in-flight callbacks from previous connection attempts are ignored.
     *
     * @param mac The MAC address of the device to connect to
     */
    fun connectDevice(mac: String) {
        // The generation is raised first, so callbacks from earlier attempts no longer match.
        // Readiness, the pending timeout, waiting command callbacks and the partial file list are
        // all cleared before the new connect.
        Log.d(TAG, "connect device $mac}")
        connectionGeneration++
        val capturedGeneration = connectionGeneration
        // Reset readiness at the start of each connect attempt
        connectionReadiness.reset()
        connectionTimeout?.let { mHandler.removeCallbacks(it) }
        mCommandManager.cancelAllCallbacks()
        mFileListBuffer = null
        mFileListIsReceiving = false
        mFileListExpectedLength = 0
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
        // After 5 s it reconnects only if this MAC is still the current device.
        mHandler.postDelayed({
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
        // The inner finally releases the processing state and temporary files even when conversion
        // throws. The outer catch turns any failure into null.
        return try {
            // 1. 初始化音频处理管理器
            val audioProcessingManager = AudioProcessingManager()
            try {
                audioProcessingManager.createAndInitState(application)

                // 2. 调用AudioProcessingManager的AudioTransFileMp3to16kByte方法转换MP3
                audioProcessingManager.AudioTransFileMp3to16kByte(filePath)
            } finally {
                // 3. 释放资源并清理临时文件
                audioProcessingManager.releaseState()
                audioProcessingManager.cleanTempFiles()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getPenAiFolder(): File {
        // Only the last directory level is created, under the app's files directory.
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
        // Only the current device is handled; any other MAC is ignored. The notify callbacks for
        // both channels are removed and the device reference is cleared.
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
        // Each record after the 2-byte count has a 1-byte name length, N name bytes, then 16 fixed
        // bytes. Example: a 5-byte name makes a 22-byte record. A truncated record ends the loop,
        // and the files parsed so far are returned.
        val audioFiles = mutableListOf<AudioFile>()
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
            audioFile.fileSize = fileSize.toLong()
            // The device sends seconds; they are multiplied by 1000 to get milliseconds.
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
        // Example: cmd 0A 00 is framed as 5A 04 0A 00 before calculateChecksum. The length byte is
        // cmd.size + 2 truncated to 8 bits, so only commands up to 253 bytes fit this frame.
        if (cmd.isEmpty()) return
        if (!connectionReadiness.ready) return
        var pkgContent = mutableListOf<Byte>()
        pkgContent.add(0x5A.toByte())
        pkgContent.add((cmd.size + 2).toByte())
        pkgContent.addAll(cmd.toList())
        val pkg = ChecksumCalculatorUtils.calculateChecksum(pkgContent.toByteArray())
        val pkgStr = HexConverter.bytesToHex(pkg) ?: ""
        Log.d("sendBleCMD", pkgStr)
        val cmdType = String.format("%02X", (cmd[0].toInt() and 0xFF))
        // The sent event goes out before the actual send, which scheduleCmdSend may delay. Pacing
        // is shared with sendBleCMD.
        dispatchEvent(BleDataSentMessage(this, pkgStr, "发送命令: 0x$cmdType"))
        mCurBleDevice?.let {
            scheduleCmdSend(SendRecordCmdAction(it, this, Ref.ObjectRef<ByteArray>().apply { element = pkg })::invoke)
        }
    }


    /**
     * The record id goes as ASCII after 0x92. The data-channel 0x92 reply reports whether the file
     * was removed.
     */
    fun removeFtpFile(recordId: String) {
        val bytes = mutableListOf<Byte>()
        bytes.add(0x92.toByte())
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
            scheduleCmdSend(SendBleCmdAction(it, this, Ref.ObjectRef<ByteArray>().apply { element = pkg })::invoke)
        }
    }


    /**
     * 读取设备 Wifi 信息，20秒后执行 readWifiRunnable
     */
    fun readWifiInfo(onSuccess: ((String?, String?, Boolean) -> Unit)?) {
        // Starts the chain 0x0B, then 0x0C, then 0x87 open. A new call replaces a pending callback
        // without firing it.
        mReadWifiCallback = onSuccess
        mHandler.postDelayed(readWifiRunnable, 20000)
        getWifiSSID()
    }

    private fun getWifiSSID() {
        val cmd = byteArrayOf(0x0B.toByte())
        sendBleCMD(cmd)
    }

    private fun getWifiPwd() {
        val cmd = byteArrayOf(0x0C.toByte())
        sendBleCMD(cmd)
    }

    /**
     * 连接设备 FTP：先依次读取地址、端口、账号和密码
     */
    fun connectFtp(ftpCallback: ((Boolean, Int, String) -> Unit)?) {
        // Starts the chain 0x03, 0x04, 0x05, 0x06, each sent from the previous reply's handler.
        // The final reply posts connectFtpRunnale because this callback is set.
        mFtpCallback = ftpCallback
        getFtpAddress()
    }

    private fun getFtpAddress() {
        val cmd = byteArrayOf(0x03.toByte())
        sendBleCMD(cmd)
        //2秒后执行 getFtpRunnable

        mHandler.postDelayed(getFtpRunnable, 2000)
    }

    private fun getFtpPort() {
        val cmd = byteArrayOf(0x04.toByte())
        sendBleCMD(cmd)
        //2秒后执行 getFtpRunnable

        mHandler.postDelayed(getFtpRunnable, 2000)
    }

    private fun getFtpAccount() {
        val cmd = byteArrayOf(0x05.toByte())
        sendBleCMD(cmd)
        //2秒后执行 getFtpRunnable

        mHandler.postDelayed(getFtpRunnable, 2000)
    }

    private fun getFtpPwd() {
        val cmd = byteArrayOf(0x06.toByte())
        sendBleCMD(cmd)
        //2秒后执行 getFtpRunnable

        mHandler.postDelayed(getFtpRunnable, 2000)
    }

    /**
     * Logs in with whatever mFtpInfo holds at that moment. The callback reports 0 on success or -1
     * with the error text.
     */
    private fun connect2Ftp() {
        Log.d(TAG, "connectFtpRunnale")
        if (mFtpModel == null) {
            mFtpModel = FtpModel()
        }
        serviceScope.launch {
            Log.d(TAG, "Connecting to FTP server: " + mFtpInfo.address + ":" + mFtpInfo.port)
            mFtpModel?.connect(
                mFtpInfo.address,
                mFtpInfo.port,
                mFtpInfo.account,
                mFtpInfo.pwd,
                {
                    mFtpCallback?.invoke(true, 0, "")
                },
                { error ->
                    mFtpCallback?.invoke(false, -1, error.toString())
                }
            )
        }
    }

    /**
     * 获取文件列表和详情
     */
    fun getDeviceFiles() {
        // Lists the FTP root on the IO dispatcher and always sends one message, with a null list
        // when no FTP model exists.
        serviceScope.launch(Dispatchers.IO) {
            val list = mFtpModel?.listFiles("/")
            val msg = AudioFileDirMessage(this@AIMeetService).apply {
                this.audioFiles = list?.toMutableList()
                this.isResultAll = true
            }
            dispatchEvent(msg)
        }
    }

    /**
     * 下载文件
     */
    fun downLoadFile(file: AudioFile, path: String) {
        // Example speed: 600000 bytes read 1.2 s after the start, with the last sample at 0, gives
        // 600000 / 1.2 = 500000 bytes per second. The speed is recomputed only after more than 0.5
        // s, and every progress call reports the last value.
        serviceScope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            var lastTime = 0.0
            var speed = 0.0
            var downloadedSize = 0L

            mFtpModel?.downloadFile(
                file.fileName,
                { bytesRead: Long, totalBytes: Long, _: ByteArray ->
                    val percent = bytesRead.toDouble() / totalBytes
                    // 计算速度并更新进度
                    val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
                    val interval = elapsed - lastTime
                    // 每0.5秒计算一次速度
                    if (interval > 0.5) {
                        speed = (bytesRead - downloadedSize) / interval
                        downloadedSize = bytesRead
                        lastTime = elapsed
                    }

                    // 发布进度事件
                    val downloadMsg = AudioFileOperateMessage(this@AIMeetService).apply {
                        this.downloadProgress = percent
                        this.downloadSpeedBPS = speed
                        this.downloadFile = file
                        this.downloadSucc = false
                    }
                    dispatchEvent(downloadMsg)
                },
                { success: Boolean ->
                    if (success) {
                        // 重命名文件（清理特殊字符）
                        val localFile = File(path, file.fileName)
                        // The pattern removes every Unicode punctuation character, including '.',
                        // '_' and '-', plus the curly quotes. The file at path/fileName is renamed
                        // to the result.
                        val newFile = File(
                            path,
                            file.fileName.replace(Regex("[\\pP‘’“”]"), "")
                        )
                        localFile.renameTo(newFile)
                    }

                    // 发布完成事件
                    val finishMsg = AudioFileOperateMessage(this@AIMeetService).apply {
                        this.downloadProgress = if (success) 1.0 else 0.0
                        this.downloadSpeedBPS = 0.0
                        this.downloadFile = file
                        this.downloadSucc = success
                    }
                    dispatchEvent(finishMsg)
                }
            )
        }
    }

    /**
     * 断开ftp链接
     */
    fun exitFtp() {
        serviceScope.launch(Dispatchers.IO) {
            try {
                mFtpModel?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * BLE文件下载：请求下载音频文件。
     */
    fun startBleDownloadFile(fileName: String, savePath: String) {
        // savePath is opened with FileOutputStream, which truncates an existing file. All counters
        // are reset and the watchdog is armed before the request, so a device that never answers
        // ends in STATUS_TIMEOUT.
        serviceScope.launch(Dispatchers.IO) {
            try {
                // savePath is the file to write (the caller stages it), not a directory.
                val saveFile = File(savePath)
                saveFile.parentFile?.mkdirs()
                mBleDownloadFileName = fileName
                mBleDownloadFile = saveFile
                runCatching { mBleDownloadOutputStream?.close() }
                mBleDownloadOutputStream = FileOutputStream(saveFile)
                mBleDownloadBytes = 0
                mBleDownloadCurrentPackage = 0
                mBleDownloadPacketSize = 0
                mBleDownloadTotalPackages = 0
                // 首包序号为 0
                mLastExpectedPackageNum = -1
                resetDownloadTimeoutTimer()

                // 发送下载请求
                val data = buildList<Byte> {
                    add(0x84.toByte())
                    addAll(fileName.toByteArray(Charsets.US_ASCII).toList())
                    add(0)
                    add(0)
                    add(0)
                    add(0)
                }
                sendBleCMD(data.toByteArray())
            } catch (e: Exception) {
                Log.e(TAG, "[BLE下载] 创建文件失败: ${e.message}")
                failBleDownload(BleFileDownloadMessage.STATUS_ERROR)
            }
        }
    }

    /**
     * 发送取消下载命令并清理资源。
     */
    fun cancelBleDownload() {
        // 发送取消命令
        if (mBleDownloadFileName.isNotBlank()) {
            // The cancel frame goes out only while a name is recorded.
            val data = buildList<Byte> {
                add(0x84.toByte())
                addAll(mBleDownloadFileName.toByteArray(Charsets.US_ASCII).toList())
                add(0)
                add(0)
                add(0)
                add(0x01.toByte())
            }
            sendBleCMD(data.toByteArray())
            Log.d(TAG, "[BLE下载] 发送取消命令: $mBleDownloadFileName")
        }

        // 移除超时 Runnable
        mDownloadTimeoutRunnable?.let {
            mHandler.removeCallbacks(it)
        }
        mDownloadTimeoutRunnable = null

        // 通知已取消（状态 -2），文件名在清理前取出
        val cancelMsg = BleFileDownloadMessage(this).apply {
            fileName = mBleDownloadFileName
            status = BleFileDownloadMessage.STATUS_CANCELLED
        }
        // 清理所有资源
        cleanupBleDownload()
        dispatchEvent(cancelMsg)
    }


    /**
     * This runs on the notification callback thread while the download was set up on an IO
     * coroutine. The output stream being non-null is the only sign that a download is active.
     */
    private fun handleBleFileData(data: ByteArray) {
        // 未开始下载时静默丢弃
        if (mBleDownloadOutputStream == null) return

        val packet: BleFilePacket
        try {
            // parse receives the expected next number and the total from the 0x84 reply. It throws
            // IllegalArgumentException for a packet that does not fit, and that ends the download
            // as packet loss.
            packet = BleFilePacket.parse(data, mLastExpectedPackageNum + 1, mBleDownloadTotalPackages)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "[BLE下载] 数据包校验失败: ${e.message}")
            failBleDownload(BleFileDownloadMessage.STATUS_PACKET_LOSS)
            return
        }

        // 包大小与首包不一致视为校验失败
        if (mBleDownloadPacketSize > 0 && packet.payload.size != mBleDownloadPacketSize) {
            failBleDownload(BleFileDownloadMessage.STATUS_PACKET_LOSS)
            return
        }
        // 校验通过 → 重置超时计时器
        resetDownloadTimeoutTimer()

        // 更新下载状态
        mLastExpectedPackageNum = packet.number
        mBleDownloadCurrentPackage = packet.number
        if (packet.number == 0) {
            mBleDownloadPacketSize = packet.payload.size
        }

        // 写入文件
        try {
            mBleDownloadOutputStream?.write(packet.payload)
            mBleDownloadBytes += packet.payload.size
        } catch (e: Exception) {
            Log.e(TAG, "[BLE下载] 写入文件失败: ${e.message}")
            val errMsg = BleFileDownloadMessage(this).apply {
                fileName = mBleDownloadFileName
                status = BleFileDownloadMessage.STATUS_ERROR
            }
            dispatchEvent(errMsg)
            cleanupBleDownload()
            // 移除超时 Runnable
            mDownloadTimeoutRunnable?.let { mHandler.removeCallbacks(it) }
            mDownloadTimeoutRunnable = null
            return
        }

        // 发送进度事件
        val progressMsg = BleFileDownloadMessage(this).apply {
            fileName = mBleDownloadFileName
            bytesRead = mBleDownloadBytes
            // The total is estimated as packets times packet-0 size. Example: 300 packets of 240
            // bytes give 72000.
            totalBytes = mBleDownloadTotalPackages.toLong() * mBleDownloadPacketSize
            status = BleFileDownloadMessage.STATUS_DOWNLOADING
            currentPackage = packet.number
            totalPackages = mBleDownloadTotalPackages
        }
        dispatchEvent(progressMsg)

        // 最后一包 → 完成
        if (packet.isLast) {
            try {
                mBleDownloadOutputStream?.flush()
                mBleDownloadOutputStream?.close()
            } catch (e: Exception) {
                Log.e(TAG, "[BLE下载] 关闭文件失败: ${e.message}")
                failBleDownload(BleFileDownloadMessage.STATUS_ERROR)
                return
            }
            // Clearing the stream makes stray packets after completion drop silently.
            mBleDownloadOutputStream = null

            // 移除超时 Runnable
            mDownloadTimeoutRunnable?.let { mHandler.removeCallbacks(it) }
            mDownloadTimeoutRunnable = null

            // 发送完成事件
            val finishMsg = BleFileDownloadMessage(this).apply {
                fileName = mBleDownloadFileName
                bytesRead = mBleDownloadBytes
                totalBytes = mBleDownloadBytes
                status = BleFileDownloadMessage.STATUS_SUCCESS
            }
            dispatchEvent(finishMsg)
            Log.d(TAG, "[BLE下载] 完成: $mBleDownloadFileName, 总字节=$mBleDownloadBytes, 总包数=${mBleDownloadCurrentPackage}")

            // 重置状态
            mBleDownloadFileName = ""
            mBleDownloadFile = null
        }
    }

    /**
     * The message is built before cleanup so it still carries the file name. Cleanup deletes the
     * partial file, and the watchdog is removed before the event is sent.
     */
    private fun failBleDownload(status: Int) {
        val msg = BleFileDownloadMessage(this).apply {
            fileName = mBleDownloadFileName
            this.status = status
        }
        cleanupBleDownload()
        mDownloadTimeoutRunnable?.let { mHandler.removeCallbacks(it) }
        mDownloadTimeoutRunnable = null
        dispatchEvent(msg)
    }


    /**
     * 清理BLE下载资源
     */
    internal fun cleanupBleDownload() {
        // The partial file is deleted inside the same try as the close, and every counter returns
        // to its idle value with the next expected packet number at -1.
        try {
            mBleDownloadOutputStream?.close()
            mBleDownloadFile?.delete()
        } catch (_: Exception) {
        }
        mBleDownloadOutputStream = null
        mBleDownloadFile = null
        mBleDownloadFileName = ""
        mBleDownloadBytes = 0
        mBleDownloadTotalPackages = 0
        mBleDownloadCurrentPackage = 0
        mBleDownloadPacketSize = 0
        mLastExpectedPackageNum = -1
    }

    /**
     * 启动下载超时计时器
     */
    internal fun startDownloadTimeoutTimer() {
        // Replaces any pending watchdog with one due in 30 s. When it fires, it reports
        // STATUS_TIMEOUT and deletes the partial file through cleanupBleDownload.
        mDownloadTimeoutRunnable?.let { mHandler.removeCallbacks(it) }
        mDownloadTimeoutRunnable = Runnable {
            Log.e(TAG, "[BLE下载] 超时: 设备停止发送数据, 文件=$mBleDownloadFileName")
            val event = BleFileDownloadMessage(this)
            event.fileName = mBleDownloadFileName
            event.status = BleFileDownloadMessage.STATUS_TIMEOUT
            dispatchEvent(event)
            cleanupBleDownload()
            mDownloadTimeoutRunnable = null
        }
        mHandler.postDelayed(mDownloadTimeoutRunnable!!, DOWNLOAD_TIMEOUT_MS)
    }

    /**
     * 重置下载超时计时器
     */
    private fun resetDownloadTimeoutTimer() {
        // Called when the download request goes out and after each valid packet. The device may
        // therefore pause up to 30 s between packets rather than 30 s in total.
        mDownloadTimeoutRunnable?.let { mHandler.removeCallbacks(it) }
        mDownloadTimeoutRunnable = Runnable {
            Log.e(TAG, "[BLE下载] 超时: 设备停止发送数据, 文件=$mBleDownloadFileName")
            val event = BleFileDownloadMessage(this)
            event.fileName = mBleDownloadFileName
            event.status = BleFileDownloadMessage.STATUS_TIMEOUT
            dispatchEvent(event)
            cleanupBleDownload()
            mDownloadTimeoutRunnable = null
        }
        mHandler.postDelayed(mDownloadTimeoutRunnable!!, DOWNLOAD_TIMEOUT_MS)
    }

    /** 当前保存的OTA信息 */
    private var mSavedOtaInfo: SavedOtaInfo? = null
    
    /**
     * 保存OTA连接信息到本地
     */
    private fun saveOtaInfo(info: SavedOtaInfo) {
        // The cache is set even if writing preferences fails. The values go into the JSON text as
        // they are, and loadOtaInfo reads them back.
        mSavedOtaInfo = info
        try {
            val prefs = getSharedPreferences(OTA_INFO_PREFS, MODE_PRIVATE)
            val json = """{"ssid":"${info.ssid}","password":"${info.password}","ftpAddress":"${info.ftpAddress}","ftpPort":${info.ftpPort},"ftpAccount":"${info.ftpAccount}","ftpPassword":"${info.ftpPassword}"}"""
            prefs.edit().putString(OTA_INFO_KEY, json).apply()
            Log.d(TAG, "OTA connection information saved")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 从本地加载OTA连接信息
     */
    private fun loadOtaInfo(): SavedOtaInfo? {
        try {
            val prefs = getSharedPreferences(OTA_INFO_PREFS, MODE_PRIVATE)
            // Null when nothing has been saved. Any exception while parsing also gives null.
            val json = prefs.getString(OTA_INFO_KEY, null) ?: return null
            // 简单JSON解析
            val map = mutableMapOf<String, String>()
            // Strips the outer braces. Pairs are split at each comma followed by a quote and at
            // the first colon, so values may hold commas and colons; a pair that does not split
            // into exactly two parts is dropped and that field takes its default.
            val content = json.substring(1, json.length - 1)
            content.split(",\"").forEach { pair ->
                val parts = pair.split(":", limit = 2)
                if (parts.size == 2) {
                    val key = parts[0].trim().replace("\"", "")
                    val value = parts[1].trim().replace("\"", "")
                    map[key] = value
                }
            }
            // Missing keys become empty strings. A port that is missing or not a number becomes
            // 21, the same default as SavedOtaInfo.
            return SavedOtaInfo(
                ssid = map["ssid"] ?: "",
                password = map["password"] ?: "",
                ftpAddress = map["ftpAddress"] ?: "",
                ftpPort = map["ftpPort"]?.toIntOrNull() ?: 21,
                ftpAccount = map["ftpAccount"] ?: "",
                ftpPassword = map["ftpPassword"] ?: ""
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
    
    /**
     * 清除保存的OTA信息
     */
    fun clearSavedOtaInfo() {
        // Both the cache and the stored value are removed, so the next OTA reads Wi-Fi and FTP
        // details from the device again.
        mSavedOtaInfo = null
        try {
            val prefs = getSharedPreferences(OTA_INFO_PREFS, MODE_PRIVATE)
            prefs.edit().remove(OTA_INFO_KEY).apply()
            Log.d(TAG, "OTA信息已清除")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 检查是否有保存的OTA信息
     */
    fun hasSavedOtaInfo(): Boolean {
        // Loads from preferences only when nothing is cached. Saved info counts only if ssid, FTP
        // address, account and FTP password are all non-empty; the Wi-Fi password may be empty.
        if (mSavedOtaInfo == null) {
            mSavedOtaInfo = loadOtaInfo()
        }
        return mSavedOtaInfo != null && mSavedOtaInfo!!.ssid.isNotEmpty() && 
               mSavedOtaInfo!!.ftpAddress.isNotEmpty() && 
               mSavedOtaInfo!!.ftpAccount.isNotEmpty() && 
               mSavedOtaInfo!!.ftpPassword.isNotEmpty()
    }
    
    // 临时存储OTA请求信息
    private var mFtpOtaFirmwarePath: String? = null
    /**
     * Called with (success, message). sendOtaUpgradeCommand reports true once the command is sent,
     * and onFtpOtaFailed reports false.
     */
    private var mFtpOtaCallback: ((Boolean, String) -> Unit)? = null
    /**
     * Set only on the fresh Wi-Fi read path. Together with mFtpOtaPwd it decides whether
     * onWifiConnectConfirmed saves the details.
     */
    private var mFtpOtaSsid: String? = null
    private var mFtpOtaPwd: String? = null
    
    /**
     * FTP方式OTA升级
     */
    fun startFtpOtaUpgrade(firmwarePath: String, version: String, callback: ((Boolean, String) -> Unit)? = null) {
        // 保存固件路径到临时变量
        mFtpOtaFirmwarePath = firmwarePath
        mFtpOtaVersion = version
        mFtpOtaCallback = callback
        mFtpOtaSsid = null
        mFtpOtaPwd = null
        
        // The upgrade is driven by the UI in steps: this method asks for a Wi-Fi confirmation,
        // onWifiConnectConfirmed asks for an FTP confirmation, and onFtpConnectConfirmed sends the
        // upgrade command answered by 0x90. Each prompt goes out as a firmware_type_upgrade_start
        // message whose version text carries a tag and colon-separated values.
        Log.d(TAG, "startFtpOtaUpgrade: $firmwarePath, version=$version")
        
        // 通知上层升级开始
        val event1 = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
        event1.version = version
        dispatchEvent(event1)
        
        // 检查是否有保存的OTA信息
        if (hasSavedOtaInfo()) {
            Log.d(TAG, "Using saved OTA connection information")
            val savedInfo = mSavedOtaInfo
            if (savedInfo != null) {
                // 转换热点SSID，无法转换时使用保存的SSID
                val hotspotSSID = WifiSwitchProtocol.resolveHotspotSsid(mCurBleDevice?.getName(), savedInfo.ssid) ?: savedInfo.ssid
                mFtpOtaSsid = hotspotSSID
                mFtpInfo.address = savedInfo.ftpAddress
                mFtpInfo.port = savedInfo.ftpPort
                mFtpInfo.account = savedInfo.ftpAccount
                mFtpInfo.pwd = savedInfo.ftpPassword
                
                // 直接跳过WiFi获取和FTP获取，直接显示WiFi连接确认弹框
                val event2 = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
                event2.version = "WIFI_CONFIRM_SAVED:${hotspotSSID}:${savedInfo.password}"
                dispatchEvent(event2)
                
                // 发送命令 0x87 01
                sendBleCMD(byteArrayOf(0x87.toByte(), 0x01))
            }
        } else {
            Log.d(TAG, "没有保存的OTA信息，开始获取")
            // WiFi信息获取
            readWifiForOta { deviceSSID, deviceSSIDPassword, result ->
                // 转换热点SSID
                val hotspotSSID = WifiSwitchProtocol.resolveHotspotSsid(mCurBleDevice?.getName(), deviceSSID)
                
                // The read must succeed and also yield a hotspot SSID. Otherwise the upgrade fails
                // with an error message.
                if (result && !hotspotSSID.isNullOrEmpty()) {
                    Log.d(TAG, "WiFi信息获取成功: deviceSSID=$deviceSSID, hotspotSSID=$hotspotSSID")
                    
                    mFtpOtaSsid = hotspotSSID
                    mFtpOtaPwd = deviceSSIDPassword
                    
                    // 显示WiFi连接确认弹框
                    val event = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
                    event.version = "WIFI_CONFIRM:${hotspotSSID}:${deviceSSIDPassword}"
                    dispatchEvent(event)
                } else {
                    onFtpOtaFailed("获取WiFi热点信息失败")
                }
            }
        }
    }
    
    /**
     * WiFi连接确认回调（用户点击确认后继续）
     */
    fun onWifiConnectConfirmed() {
        Log.d(TAG, "用户确认WiFi连接，继续获取FTP信息")
        
        // 检查是否使用保存的FTP信息
        if (hasSavedOtaInfo() && mFtpInfo.address.isNotEmpty()) {
            Log.d(TAG, "使用保存的FTP信息，直接显示确认弹框")
            val event = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
            event.version = "FTP_CONFIRM:${mFtpInfo.address}:${mFtpInfo.port}:${mFtpInfo.account}"
            dispatchEvent(event)
            return
        }
        
        // FTP获取
        getFtpInfoForOta { result ->
            if (result) {
                Log.d(TAG, "FTP connection information received")
                // 保存OTA信息到本地
                if (mFtpOtaSsid != null && mFtpOtaPwd != null) {
                    saveOtaInfo(SavedOtaInfo(mFtpOtaSsid!!, mFtpOtaPwd!!, mFtpInfo.address, mFtpInfo.port, mFtpInfo.account, mFtpInfo.pwd))
                }
                // 显示FTP连接确认弹框
                val event = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
                event.version = "FTP_CONFIRM:${mFtpInfo.address}:${mFtpInfo.port}:${mFtpInfo.account}"
                dispatchEvent(event)
            } else {
                onFtpOtaFailed("获取FTP信息失败")
            }
        }
    }
    
    /**
     * FTP连接确认回调（用户点击确认后执行升级命令）
     */
    fun onFtpConnectConfirmed() {
        Log.d(TAG, "用户确认FTP连接，准备发送升级命令")
        
        // 执行升级命令
        mFtpOtaFirmwarePath?.let { path ->
            sendOtaUpgradeCommand(path, 1)
        } ?: run {
            // Reached when startFtpOtaUpgrade was never called in this service instance.
            onFtpOtaFailed("固件路径丢失")
        }
    }
    
    /**
     * 取消FTP OTA升级
     */
    fun cancelFtpOtaUpgrade(reason: String = "用户取消") {
        // This only reports the failure and calls the callback with false. No command is sent to
        // the device.
        Log.d(TAG, "FTP OTA升级被取消: $reason")
        onFtpOtaFailed(reason)
    }

    /**
     * 读取WiFi信息
     */
    private fun readWifiForOta(onResult: (String?, String?, Boolean) -> Unit) {
        Log.d(TAG, "readWifiForOta: 开始获取WiFi信息")
        // Uses the same 20 s timeout as readWifiInfo and passes the result on unchanged.
        readWifiInfo { ssid, password, result ->
            Log.d(TAG, "readWifiForOta: 回调触发 ssid=$ssid, result=$result")
            onResult(ssid, password, result)
        }
    }

    /**
     * 获取FTP连接信息
     */
    private fun getFtpInfoForOta(onResult: (Boolean) -> Unit) {
        // 使用Handler来轮询FTP信息是否已设置
        val handler = Handler(Looper.getMainLooper())
        // Captured and reassigned inside lambdas, so the timeout can be cancelled from the polling
        // task. count limits the polling.
        var runnable: Runnable? = null
        var count = 0
        // 信息接收完成时取消超时并回调（暂未使用）
        val checkComplete = {
            count++
            runnable?.let { handler.removeCallbacks(it) }
            onResult(true)
        }

        // This fires after 8 seconds, stops the polling and reports false unless a successful
        // check removes it first.
        runnable = Runnable {
            handler.removeCallbacksAndMessages(null)
            onResult(false) // 超时回调
        }

        // 设置8秒超时
        handler.postDelayed(runnable, 8000)

        // The four FTP queries go out 500 ms apart. Each reply handler also requests the next
        // field itself and posts the 2 s getFtpRunnable.
        serviceScope.launch {

            sendBleCMD(byteArrayOf(0x03))
            delay(500)
            sendBleCMD(byteArrayOf(0x04))
            delay(500)
            sendBleCMD(byteArrayOf(0x05))
            delay(500)
            sendBleCMD(byteArrayOf(0x06))

        }

        // The first check runs one second after the requests start and then every 500 ms for up to
        // 20 more tries, until the 8-second timeout stops it.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // 检查FTP地址、端口、账号和密码
                val hasWifi = mFtpInfo.address.length > 0
                val hasIp = mFtpInfo.port != 0
                val hasAccount = mFtpInfo.account.length > 0
                val hasPwd = mFtpInfo.pwd.length > 0

                if (hasWifi && hasIp && hasAccount && hasPwd) {
                    runnable?.let { handler.removeCallbacks(it) }
                    onResult(true)
                } else if (count < 20) {
                    count++
                    Log.d(TAG, "Waiting for FTP connection information")
                    handler.postDelayed(this, 500)
                } else {
                    onResult(false)
                }
            }
        }, 1000) // 延迟一秒 开始执行

    }

    /**
     * 上传固件到FTP
     */
    private fun uploadFirmwareToFtp(firmwarePath: String) {
        // Reports upgrading at 0 of 100 and connects to FTP, falling back to a fixed default
        // address when the stored one is blank or all zeros. After login the upload runs in
        // FirmwareUploadCoroutine, and errors and exceptions go to onFtpOtaFailed.
        serviceScope.launch {
            try {
                if (mFtpModel == null) {
                    mFtpModel = FtpModel()
                }

                // 通知上传开始
                val macAddress = mCurBleDevice?.mac ?: ""
                val beginMsg =
                    FirmwareMessage(this@AIMeetService, macAddress, "firmware_type_upgrading")
                beginMsg.curPacket = 0
                beginMsg.totalPacket = 100
                dispatchEvent(beginMsg)

                // 连接FTP服务器
                val ftpAddress =
                    if (mFtpInfo.address.isNotBlank() && mFtpInfo.address != "0.0.0.0") {
                        mFtpInfo.address
                    } else {
                        "192.168.43.1"  // 默认地址
                    }
                Log.d(TAG, "连接FTP: address=$ftpAddress, port=${mFtpInfo.port}")

                mFtpModel?.connect(
                    ftpAddress,
                    mFtpInfo.port,
                    mFtpInfo.account,
                    mFtpInfo.pwd,
                    {
                        // 连接成功后上传固件，上传成功再发送（主固件）升级命令
                        FirmwareUploadCoroutine(this@AIMeetService, firmwarePath).execute()
                    },
                    { error ->
                        // 上传失败
                        onFtpOtaFailed("FTP上传失败: $error")
                    }
                )

            } catch (e: Exception) {
                e.printStackTrace()
                onFtpOtaFailed("FTP上传异常: ${e.message}")
            }
        }
    }

    /**
     * 发送OTA升级命令
     * @param firmwarePath 固件文件路径
     * @param firmwareType 磁盘类型
     */
    fun sendOtaUpgradeCommand(firmwarePath: String, firmwareType: Int) {
        try {
            val file = File(firmwarePath)
            if (!file.exists()) {
                onFtpOtaFailed("固件文件不存在")
                return
            }

            // 读取固件文件
            val firmwareBytes = file.readBytes()
            val firmwareSize = firmwareBytes.size

            // 计算CRC16
            val crc16 = ChecksumCalculatorUtils.calculateFirmwareCrc(firmwareBytes)

            // 记录前16字节
            val first16Bytes = firmwareBytes.take(16).joinToString(" ") { "%02X".format(it) }
            Log.d(
                TAG,
                "OTA固件: path=$firmwarePath, size=$firmwareSize, crc16=0x${"%04X".format(crc16)}"
            )
            Log.d(TAG, "OTA固件: first16Bytes=[$first16Bytes]")

            // 组装升级命令
            val cmdBytes = OtaCommandProtocol.buildCommand(firmwareBytes, firmwareType)
            val cmdBytesStr = cmdBytes.joinToString(" ") { "%02X".format(it) }
            Log.d(TAG, "sendOtaUpgradeCommand: cmdBytes=[$cmdBytesStr]")
            sendBleCMD(cmdBytes)

            // 回调通知
            mFtpOtaCallback?.invoke(true, "OTA升级命令已发送")
        } catch (e: Exception) {
            e.printStackTrace()
            onFtpOtaFailed("发送升级命令失败: ${e.message}")
        }
    }

    /**
     * FTP OTA升级失败回调
     */
    internal fun onFtpOtaFailed(message: String) {
        // Sends the error message with the current MAC, or an empty one, and then calls the
        // callback without clearing it.
        Log.e(TAG, "FTP OTA升级失败: $message")
        val errorMsg = FirmwareMessage(
            this@AIMeetService,
            mCurBleDevice?.mac ?: "",
            "firmware_type_upgrade_error"
        )
        errorMsg.errorMsg = message
        dispatchEvent(errorMsg)
        mFtpOtaCallback?.invoke(false, message)
    }

    /**
     * 启动OTA升级
     *
     * @param filePath 升级文件路径
     * @param version 升级版本号
     */
    @Throws(FileNotFoundException::class)
    fun startUpgrade(filePath: String, version: String) {
        // A missing or empty file leaves mUpgradeBytes null, which gives 0 packets and a declared
        // size of 0. Packet count example: 70000 bytes at 240 per packet give 292 packets.
        mUpgradeBytes = readFileToByteArray(filePath)
        mUpgradeTotalPackets =
            calculateTotalPackets(mUpgradeBytes ?: ByteArray(0))
        Log.d(
            TAG,
            "startUpgrade,文件大小：${mUpgradeBytes?.size} 总共包数:$mUpgradeTotalPackets version$version"
        )
        val bytes = ArrayList<Byte>()
        bytes.add(0x89.toByte())
        // The version is sent as text without dots, so 1.2.3 becomes the bytes of "123". The size
        // follows as 4 little-endian bytes: 70000 = 0x00011170 is sent as 70 11 01 00.
        bytes.addAll(version.replace(".", "").toByteArray().toTypedArray())

        val size = mUpgradeBytes?.size ?: 0;
        bytes.add((size and 0xFF).toByte()) // 最低字节
        bytes.add(((size ushr 8) and 0xFF).toByte()) // 第二字节
        bytes.add(((size ushr 16) and 0xFF).toByte()) // 第三字节
        bytes.add(((size ushr 24) and 0xFF).toByte()) // 最高字节
        sendBleCMD(bytes.toByteArray())
        // The device answers with 0x88 or 0x89 packet requests, and each one removes this timeout.
        mHandler.postDelayed(upgradeRunnable, 2000)
    }


    /**
     * Frame: 0x90, the packet number as 2 little-endian bytes, then a 240-byte segment. That is
     * 243 command bytes, so the length byte 245 still fits. Progress counts are filled only when
     * firmware bytes are loaded.
     */
    private fun sendUpgrade(packetNumber: Int) {
        val bytes = ArrayList<Byte>()
        bytes.add(0x90.toByte())
        bytes.add((packetNumber and 0xFF).toByte())
        bytes.add(((packetNumber shr 8) and 0xFF).toByte())
        bytes.addAll(getUpgradeBytesSegment(packetNumber).toTypedArray())
        sendBleCMD(bytes.toByteArray())
        mHandler.postDelayed(upgradeRunnable, 2000)

        val firmwareDevice = mCurBleDevice?.getMac() ?: return
        var firmware = FirmwareMessage(this, firmwareDevice, "firmware_type_upgrading")
        if ((mUpgradeBytes?.size ?: 0) > 0) {
            firmware?.curPacket = packetNumber
            firmware?.totalPacket = mUpgradeTotalPackets

            Log.d(
                TAG,
                "sendUpgrade,total：$mUpgradeTotalPackets packet=$packetNumber progress=${firmware?.progress}"
            )
        }

        dispatchEvent(firmware)
    }


    /**
     * 计算文件的总包数。
     *
     * @param byteArray 文件的字节数组
     * @param packetSize 每个包的大小（字节）
     * @return 返回文件的总包数
     */
    private fun calculateTotalPackets(byteArray: ByteArray, packetSize: Int = 240): Int {
        // Example: 70000 / 240 = 291.67, rounded up to 292. An empty array gives 0.
        val totalBytes = byteArray.size
        // 使用 Math.ceil 处理不能整除的情况
        return Math.ceil(totalBytes.toDouble() / packetSize).toInt()
    }




    private fun getUpgradeBytesSegment(position: Int): ByteArray {
        // Example: packet 291 of a 70000-byte image starts at 69840, copies the remaining 160
        // bytes and leaves the last 80 bytes zero. A position beyond the image gives all zeros.
        val offset = position * 240
        val result = ByteArray(240)
        for (i in result.indices) {
            result[i] = 0
        }
        mUpgradeBytes?.let {
            if (offset < it.size) {
                System.arraycopy(
                    it,
                    offset,
                    result,
                    0,
                    minOf(result.size, it.size - offset)
                )
            }
        }
        return result
    }

    /**
     * Returns null for a missing or empty file and for a read that throws. Otherwise it reads
     * available() bytes with one read call.
     */
    @Throws(FileNotFoundException::class)
    private fun readFileToByteArray(path: String): ByteArray? {
        val file = File(path)
        if (!file.exists()) {
            Log.e(TAG, "File doesn't exist!")
            return null
        }
        val stream = FileInputStream(file)
        try {
            if (stream.channel.size() == 0L) {
                Log.d(TAG, "The FileInputStream has no content!")
                return null
            }
            val bytes = ByteArray(stream.available())
            stream.read(bytes)
            return bytes
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                stream.close()
            } catch (e: IOException) {
                return null
            }
        }
        return null
    }


    // 以BCD格式的当前时间及其MD5摘要认证设备
    internal fun authDevice() {
        // Each pair of the 14 timestamp digits becomes one byte, high digit in the upper nibble,
        // so "59" becomes 0x59. The command is 0x91, the 7 packed bytes, then the first 14 bytes
        // of their MD5 digest: 22 bytes in all.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val dateStr = dateFormat.format(calendar.time)
        val cal14 = dateStr.padStart(14, '0')
        val theBytes = ByteArray(7)
        for (i in 0 until 14 step 2) {
            val high = cal14[i].digitToInt()
            val low = cal14[i + 1].digitToInt()
            theBytes[i / 2] = ((high and 0x0F) shl 4 or (low and 0x0F)).toByte()
        }
        val digest = MessageDigest.getInstance("MD5").digest(theBytes)
        val replyBytes = digest.copyOfRange(0, 14)
        val cmdBytes = mutableListOf<Byte>()
        cmdBytes.add(0x91.toByte())
        cmdBytes.addAll(theBytes.toTypedArray())
        cmdBytes.addAll(replyBytes.toTypedArray())

        sendBleCMD(cmdBytes.toByteArray())

    }

    /**
     * A thread that has quit is replaced, and mThreadHandler is rebound to the new looper. A
     * running thread keeps its handler.
     */
    fun startThread() {
        if (handlerThread == null || !handlerThread!!.isAlive) {
            handlerThread = HandlerThread("penThread")
            Log.d(TAG, "startThread :penThread")
            handlerThread?.start()
            mThreadHandler = Handler(handlerThread!!.looper)
        }
    }


    /**
     * The reply arrives as 0x0A and is parsed into usage-log records.
     */
    private fun readUseLog() {
        val txBytes = byteArrayOf(0x0a, 0x00)
        sendBleCMD(txBytes)
    }


    private fun sendMqtt(byteArray: ByteArray) {

        val header: MutableMap<String, String> = mutableMapOf()
        header["id"] = getMqttId()
        val payload: MutableMap<String, String> = mutableMapOf()

    }

    /**
     * A twelve-digit minute stamp followed by a random number from 1000 to 9999.
     */
    private fun getMqttId() =
        SimpleDateFormat("yyyyMMddHHmm").format(Date()) + IntRange(1000, 9999).random()


    /*
    启动会议
     */
    private fun startMeet(recordId: String?) {

        // The timer restarts from zero. A start for the id already being recorded keeps the open
        // file, so a repeated 0xA8 or 0x02 start does not cut the recording. A different id closes
        // the old recorder and opens a new one.
        Log.d(TAG, "startMeet-->recordId=" + recordId)
        resetTimer()
        startThread()

        //判断是否录音
        val isRecord = recordId != null && mWavRecorder?.mRecordId == recordId
        var filePath: String? = null

        if (recordId != null && !isRecord) {

            if (mAudioProcess == null) {
                mAudioProcess = AudioProcessingManager()
                mAudioProcess!!.createAndInitState(application)
            }

            //录音对象
            mWavRecorder?.close()
            mWavRecorder = null

        }

        if (recordId != null) {

            // A recorder already running for this id is kept, so its file is not reopened.
            if (!isRecord) {
                // The record id names the new recorder's file. The path reported below comes from
                // whichever recorder is now current.
                mWavRecorder = WavRecorderModel()
                mWavRecorder!!.wavRecorder(recordId, application)
            }
            filePath = mWavRecorder?.filePath

            mPcmBuffer = ByteArrayOutputStream()
            Log.d(TAG, "startMeet  filePath=" + filePath)

        }

        updateMeetState(LiveMeetState.Starting, recordId, filePath)

        mMeetTimer?.start()

    }


    /*
    重启会议
     */
    private fun reStartMeet(recordId: String?) {

        // After a pause, the timer continues without a reset and the paused recorder is kept; the
        // path is reported only for a newly created recorder. In any other state, the restart
        // works like startMeet but reports Starting.
        Log.d(TAG, "reStartMeet-->recordId=" + recordId + " meetState=" + meetState)
        //判断是否录音
        val isRecord = recordId != null && mWavRecorder?.mRecordId == recordId
        var filePath: String? = null
        if (meetState == LiveMeetState.Pause) {

            mMeetTimer?.start()
            if (mAudioProcess == null) {
                startThread()
                mAudioProcess = AudioProcessingManager()
                mAudioProcess!!.createAndInitState(application)
            }
            if (mWavRecorder == null) {

                if (recordId != null) {
                    mWavRecorder = WavRecorderModel()
                    mWavRecorder!!.wavRecorder(recordId, application)
                    filePath = mWavRecorder?.filePath
                    mPcmBuffer = ByteArrayOutputStream()
                }
            }
            updateMeetState(LiveMeetState.ReStarting, recordId, filePath)

        } else {

            startThread()

            if (recordId != null && !isRecord) {
                if (mAudioProcess == null) {
                    mAudioProcess = AudioProcessingManager()
                    mAudioProcess!!.createAndInitState(application)
                }
                //录音对象
                mWavRecorder?.close()
                mWavRecorder = null
                Log.d(TAG, "reStartMeet  销毁")
            }
            if (recordId != null) {
                // A recorder already running for this id is kept, so its file is not reopened.
                if (!isRecord) {
                    mWavRecorder = WavRecorderModel()
                    mWavRecorder!!.wavRecorder(recordId, application)
                }
                filePath = mWavRecorder?.filePath
                mPcmBuffer = ByteArrayOutputStream()
                Log.d(TAG, "reStartMeet   filePath=" + filePath)
            }


            updateMeetState(LiveMeetState.Starting, recordId, filePath)

            resetTimer()
            mMeetTimer?.start()

        }

    }


    /*
    暂停会议
     */
    private fun pauseMeet() {

        // The recorder stays open and only the timer stops. Audio packets that still arrive are
        // decoded and written.
        updateMeetState(LiveMeetState.Pause)

        mMeetTimer?.pause()
    }


    /*
    结束会议
     */
    internal fun stopMeet(recordId: String? = null) {
        // The recording is finished only if the id matches the current recorder. Otherwise only
        // the timer and state are reset. Either way Stop is published, and then meetState becomes
        // Ready without another event.
        Log.d(TAG, "stopMeet-->recordId=" + recordId + " mWavRecorder?.mRecordId=" + mWavRecorder?.mRecordId)
        //判断是否录音
        if (recordId != null && mWavRecorder?.mRecordId == recordId) {
            val path: String? = mWavRecorder?.filePath
            val recorder = mWavRecorder
            mWavRecorder = null
            // The recorder is closed on the handler thread, after the audio work already queued there.
            if (mThreadHandler?.post { recorder?.close() } != true) {
                recorder?.close()
            }

            // Posted after the close, so the MP3 conversion reads a finished WAV file. The
            // processing state is released afterwards even when there is no path.
            mThreadHandler?.post {
                Log.d(TAG, "stopMeet-->filePath=" + path)
                mAudioProcess?.let {
                    if (path == null) return@post
                    it.AudioProcessLastByte16kWavtoMp3(path)
                }
                mAudioProcess?.releaseState()
                mAudioProcess = null
            }
        }



        mPcmBuffer?.reset()
        mPcmBuffer = null

        resetTimer()

        updateMeetTime(0)

        updateMeetState(LiveMeetState.Stop)

        meetState = LiveMeetState.Ready

    }

    /**
     * Resets the shared meeting timer; every start, stop and error path calls this.
     */
    private fun resetTimer() {
        mMeetTimer!!.reset()
    }


    /*
   结束会议 异常提前终止
    */
    private fun onMeetError(recordId: String? = null, level: LiveMeetState) {
        // Same as stopMeet, but the error state passed in is published instead of Stop.
        Log.e(TAG, "onMeetError-->recordId=" + recordId + " mWavRecorder?.mRecordId=" + mWavRecorder?.mRecordId)
        //判断是否录音
        if (recordId != null && mWavRecorder?.mRecordId == recordId) {
            val path: String? = mWavRecorder?.filePath
            val recorder = mWavRecorder
            mWavRecorder = null
            // The recorder is closed on the handler thread, after the audio work already queued there.
            if (mThreadHandler?.post { recorder?.close() } != true) {
                recorder?.close()
            }

            mThreadHandler?.post {
                Log.e(TAG, "onMeetError-->filePath=" + path)
                mAudioProcess?.let {
                    if (path == null) return@post
                    it.AudioProcessLastByte16kWavtoMp3(path)
                }
                mAudioProcess?.releaseState()
                mAudioProcess = null
            }
        }



        mPcmBuffer?.reset()
        mPcmBuffer = null

        resetTimer()

        updateMeetTime(0)

        updateMeetState(level)

        meetState = LiveMeetState.Ready

    }


    /*
    更新会议状态
     */
    private fun updateMeetState(
        state: LiveMeetState,
        recordId: String? = null,
        path: String? = null
    ) {
        // meetState is updated before the event goes out, so a listener reading liveMeetState sees
        // the new value.
        meetState = state

        val message = DeviceRecordStatusMessage(
            this,
            VMPenEventType.PenRecordStateEvent,
            mCurBleDevice?.mac ?: "",
            state,
            recordId,
            filePath = path
        )
        dispatchEvent(message)

    }


    /*
   更新蓝牙状态
    */
    internal fun updateBleState(mac: String, state: BleState) {
        // The state is stored before the event, so isBleConnected agrees with what listeners are
        // told.
        bleState = state
        val message = BleConnectStatusMessage(
            this,
            VMPenEventType.ConnectStatusEvent,
            mac,
            state
        )
        dispatchEvent(message)
    }

    /**
     * Returns null if called before onCreate has created the binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return aiMeetServiceBinder
    }


    companion object {
        val BROADCAST_INTENT = "wy.android.vm.vmailib.service.aibroadcast"

        /**
         * Built from the library's BuildConfig application id. getEventType pairs it with a type
         * string.
         */
        private val ACTION_TYPE = BuildConfig.APPLICATION_ID + ":ACTION_TYPE"

        /**
         * 将毫秒时间戳转换为人类可读的时长格式
         *
         * @param milliseconds 毫秒时间戳
         * @return 格式化后的时长字符串，如：2小时30分钟15秒
         */
        fun getHumanReadableDuration(milliseconds: Long): String {
            // Example: 9015000 ms gives 2小时30分钟15秒. Zero parts are left out, so 3600000 gives 1小时,
            // and 0 gives 0秒 because seconds are written when nothing else is.
            if (milliseconds < 0) {
                throw IllegalArgumentException("Duration cannot be negative")
            }

            val seconds = (milliseconds / 1000) % 60
            val minutes = (milliseconds / (1000 * 60)) % 60
            val hours = (milliseconds / (1000 * 60 * 60))

            val result = StringBuilder()

            if (hours > 0) {
                result.append("$hours" + "小时")
            }

            if (minutes > 0) {
                result.append("$minutes" + "分钟")
            }

            if (seconds > 0 || result.isEmpty()) {
                result.append("$seconds" + "秒")
            }

            return result.toString()
        }
    }

    fun getEventType(type: String): Pair<String, String> {
        return Pair(ACTION_TYPE, type)
    }

    fun dispatchEvent(event: Event<VMPenEventType>) {
        mEventBus.dispatchEvent(event)
    }

    /**
     * Listeners are registered per event type on the same bus that dispatchEvent uses.
     */
    fun addEventListener(eventType: VMPenEventType, listener: EventListener<VMPenEventType>) {
        mEventBus.addEventListener(eventType, listener)
    }


    fun removeEventListeners() {
        mEventBus.removeEventListeners()
        // CommandManager listens on this bus too: subscribe it again, or command callbacks never complete
        mCommandManager.release()
        mCommandManager.init()
    }


    /**
     * The value is never null, despite the nullable type.
     */
    val liveMeetState: LiveMeetState? get() = meetState

    fun setTempRecordState(state: LiveMeetState) {
    }

    /**
     * 发送指令并设置结果回调
     *
     * 这个方法会：
     * 1. 解析指令获取命令类型
     * 2. 注册结果回调
     * 3. 发送指令
     *
     * @param cmd 要发送的指令
     * @param timeout 超时时间(ms)，默认5000ms
     * @param callback 结果回调
     * @return 是否成功发送指令
     */
    fun sendCommandWithCallback(
        cmd: ByteArray,
        timeout: Long = 5000L,
        callback: CommandManager.CommandCallback? = null
    ): Boolean {
        // The callback is registered before the frame is sent, so a fast reply cannot arrive
        // before it. For 0x50, bytes 1 and 2 become the sub-command and its parameter: 50 01 02
        // gives sub-command 1 and parameter 2.
        if (cmd.isEmpty() || !connectionReadiness.ready) {
            return false
        }

        // 解析指令类型和子命令代码
        val commandType = cmd[0].toInt() and 0xFF
        var subCommandType: Int? = null
        var subCommandParam: Int? = null

        // 对于复合命令，提取子命令
        if (commandType == (0x50 and 0xFF) && cmd.size >= 3) {
            subCommandType = cmd[1].toInt() and 0xFF
            subCommandParam = cmd[2].toInt() and 0xFF
        }
        
        // 注册结果回调
        val sent = mCommandManager.registerCommandCallback(
            commandType,
            timeout,
            callback,
            subCommandType,  // 传递子命令代码
            subCommandParam
        )
        // Nothing is sent when registration is refused, and the caller gets false.
        if (sent) {
            sendBleCMD(cmd)
        }
        return sent
    }

    /**
     * Same registration as sendCommandWithCallback, but the frame goes out on the record channel
     * through sendRecordCMD.
     */
    fun sendRecordCommandWithCallback(
        cmd: ByteArray,
        timeout: Long = 5000L,
        callback: CommandManager.CommandCallback? = null
    ): Boolean {
        if (cmd.isEmpty() || !connectionReadiness.ready) {
            return false
        }

        val commandType = cmd[0].toInt() and 0xFF
        var subCommandType: Int? = null
        var subCommandParam: Int? = null
        if (commandType == (0x50 and 0xFF) && cmd.size >= 3) {
            subCommandType = cmd[1].toInt() and 0xFF
            subCommandParam = cmd[2].toInt() and 0xFF
        }

        val sent = mCommandManager.registerCommandCallback(
            commandType,
            timeout,
            callback,
            subCommandType,
            subCommandParam
        )
        if (sent) {
            sendRecordCMD(cmd)
        }
        return sent
    }

    /**
     * 获取 CommandManager 实例
     */
    fun getCommandManager(): CommandManager = mCommandManager

    /**
     * Callers can compare this value with a later one to tell whether a new connect attempt has
     * started.
     */
    fun getConnectionSessionId(): Long = connectionGeneration

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * Disconnects the device, cancels every coroutine and quits penThread. Because
     * removeEventListeners re-inits CommandManager, it stays subscribed to the bus.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        mCurBleDevice?.mac?.let { disconnectDevice(it) }
        job.cancel()
        resetTimer()
        removeEventListeners()
        handlerThread?.quitSafely()
    }

    /**
     * Tears down in this order: coroutines, timer, device, command manager, listeners, then the
     * thread. The receiver from onCreate is unregistered after super.onDestroy.
     */
    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        job.cancel()
        resetTimer()
        mCurBleDevice?.mac?.let { disconnectDevice(it) }
        mCommandManager.release()
        mEventBus.removeEventListeners()
        handlerThread?.quitSafely()
        super.onDestroy()
        unregisterReceiver(forceStopReceiver)
    }

    fun connectMQTT(){

    }
    private fun updateMeetTime(time: Long) {
    }

    /**
     * Example: 05 01 gives 0x0105 = 261.
     */
    fun bytesToIntLittleEndian(byte1: Byte, byte2: Byte): Int {
        return (byte1.toInt() and 0xFF) or ((byte2.toInt() and 0xFF) shl 8)
    }

    /**
     * Registers a callback for 0x17 before sending the query, and sends nothing if registration is
     * refused.
     */
    fun queryHardwareVersion(
        timeout: Long = 5000L,
        callback: CommandManager.CommandCallback? = null
    ): Boolean {
        val sent = mCommandManager.registerCommandCallback(
            0x17,
            timeout,
            callback
        )
        if (sent) {
            sendBleCMD(HardwareVersionProtocol.buildQueryCommand())
        }
        return sent
    }

    private fun handleHardwareVersionResponse(data: ByteArray, cmdOffset: Int, hexData: String) {
        // Every 0x17 reply produces a CommandResultMessage, including one that cannot be parsed,
        // so a waiting callback gets a result either way.
        val response = HardwareVersionProtocol.parseResponse(data, cmdOffset)
        if (response == null) {
            Log.w(TAG, ">>> [0x17] 硬件版本应答解析失败: raw=$hexData")
            dispatchEvent(
                CommandResultMessage(
                    this,
                    0x17,
                    false,
                    null,
                    "硬件版本应答解析失败"
                )
            )
            return
        }

        val resultHex = String.format("%02X", response.result)
        Log.d(TAG, ">>> [0x17] 硬件版本应答: result=0x$resultHex, version=${response.version}, display=${response.displayVersion}")
        val message = CommandResultMessage(
            this,
            0x17,
            response.success,
            response.displayVersion,
            if (response.success) null else "读取硬件版本失败"
        )
        dispatchEvent(message)
    }

    /**
     * The port defaults to 21, the same value loadOtaInfo uses for a missing port.
     */
    data class SavedOtaInfo(
        var ssid: String = "",
        var password: String = "",
        var ftpAddress: String = "",
        var ftpPort: Int = 21,
        var ftpAccount: String = "",
        var ftpPassword: String = ""
    )
}
