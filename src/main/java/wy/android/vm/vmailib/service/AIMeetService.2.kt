package wy.android.vm.vmailib.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.byte2Int
import unnamed.byteArrayToBCD
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.bean.FtpInfo
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.bean.RecorderBean
import wy.android.vm.vmailib.bean.UsageLogRequest
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.message.BleAudioFileListMessage
import wy.android.vm.vmailib.message.BleDataReceivedMessage
import wy.android.vm.vmailib.message.BleFileDownloadMessage
import wy.android.vm.vmailib.message.CommandResultMessage
import wy.android.vm.vmailib.message.DeviceSNMessage
import wy.android.vm.vmailib.message.ElectricMessage
import wy.android.vm.vmailib.message.FirmwareMessage
import wy.android.vm.vmailib.message.FtpInfoReadyMessage
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.message.PilotLampMessage
import wy.android.vm.vmailib.message.PowerOffMessage
import wy.android.vm.vmailib.message.RemoveFileMessage
import wy.android.vm.vmailib.message.StorageSpaceMessage
import wy.android.vm.vmailib.message.SwitchStatusMessage
import wy.android.vm.vmailib.model.WavRecorderModel
import wy.android.vm.vmailib.ota.OtaCommandProtocol
import wy.android.vm.vmailib.ota.PuyuanVersionProtocol
import wy.android.vm.vmailib.ota.WifiSwitchProtocol
import wy.android.vm.vmailib.util.ChecksumCalculatorUtils
import wy.android.vm.vmailib.util.HexConverter
import wy.android.vm.vmailib.util.Timer
import java.io.ByteArrayOutputStream

/**
 * 负责蓝牙连接与设备通信，收到的数据通过 dispatchEvent(...) 投递。
 */
class AIMeetService : Service() {
    private var electric: Int = 0

    var mFtpCallback: ((Boolean, Int, String) -> Unit)? = null

    private var mSSID: String? = null
    private var mPassword: String? = null

    private var mReadWifiCallback: ((ssid: String?, password: String?, isSuccess: Boolean) -> Unit)? =
        null

    // 读取WiFi信息超时
    private var readWifiRunnable = Runnable {
        // Clearing the callback on timeout means a late 0x87 reply will not report a second
        // result.
        mReadWifiCallback?.invoke(null, null, false)
        mReadWifiCallback = null
    }
    var mFtpInfo = FtpInfo()

    private var mDeviceInfo: RecorderBean? = null

    /** FTP OTA 升级的版本号，0x90 应答成功时随固件消息下发 */
    private var mFtpOtaVersion: String? = null

    /** 文件列表分包接收缓存 */
    private var mFileListBuffer: ByteArrayOutputStream? = null
    /**
     * This holds the file count announced in the first packet, not a byte length.
     */
    private var mFileListExpectedLength = 0
    private var mFileListIsReceiving = false


    // 用于接收强制停止广播
    private val forceStopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // 仅响应“本应用包被重启/被强制停止”相关广播，避免其他应用被强制停止时误断开设备
            val targetPackage = intent.data?.schemeSpecificPart
            // Broadcasts with no package in their data are not filtered out here and fall through
            // to the action check.
            if (targetPackage != null && targetPackage != context.packageName) {
                Log.d(TAG, "忽略无关应用重启广播: package=$targetPackage, action=${intent.action}")
                return
            }

            if (Intent.ACTION_PACKAGE_RESTARTED == intent.action ||
                "com.huawei.android.intent.action.FORCE_STOP" == intent.action
            ) {
                // Both a package restart and the vendor force-stop action disconnect the current
                // device, when there is one.
                mCurBleDevice?.mac?.let { disconnectDevice(it) }
            }
        }
    }

    var mBleDownloadFileName = ""

    /** 下载文件包总数 */
    var mBleDownloadTotalPackages = 0

    var mMeetTimer: Timer = Timer(businessFunc = {
        updateMeetTime(it)
    })
    var mWavRecorder: WavRecorderModel? = null

    var mThreadHandler: Handler? = null

    private val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val CMD_SEND_MIN_INTERVAL_MS = 100L

    val serviceScope = CoroutineScope(Dispatchers.Main + job)

    var mCurBleDevice: BleDevice? = null

    private var meetState: LiveMeetState = LiveMeetState.None
    private var bleState: BleState = BleState.None

    private val UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
    private val UUID_FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb"
    private val UUID_FFF2 = "0000fff2-0000-1000-8000-00805f9b34fb"
    private val UUID_SERVICE_RECORD = "0000ffE0-0000-1000-8000-00805f9b34fb"
    private val UUID_FFE1_RECORD = "0000ffE1-0000-1000-8000-00805f9b34fb"
    private val UUID_FFE2_RECORD = "0000ffE2-0000-1000-8000-00805f9b34fb"

    // 鉴权失败时传给 failConnection 的连接代次
    @Volatile
    var connectionGeneration = 0L

    var connectionTimeout: Runnable? = null

    val connectionReadiness: BleConnectionReadiness = BleConnectionReadiness()

    /**
     * 录音通道通知回调：文件数据包、实时音频、0x50 应答以及录音状态（0x02/0x80/0xA8）
     */
    private val recordNotifyCallback = object : BleNotifyCallback() {
        override fun onCharacteristicChanged(data: ByteArray?) {
            // Packets under 5 bytes are dropped. From 5 bytes up, data[cmdOffset + 1] is in range
            // for both layouts, since the largest index it reaches is 4.
            if (data == null || data.size < 5) {
                return
            }

            if (Log.isLoggable("recordNotifyCallback", Log.VERBOSE)) {
                Log.v("recordNotifyCallback", "Received audio packet: ${data.size} bytes")
            }

            // 文件数据包：以 FF FF FF 开头
            if (data.size >= 8 && (data[0].toInt() and 0xFF) == 0xFF && (data[1].toInt() and 0xFF) == 0xFF && (data[2].toInt() and 0xFF) == 0xFF) {
                // Packets beginning FF FF FF with at least 8 bytes are file data. This test must
                // stay ahead of header parsing, because a leading 0xFF would otherwise be read as
                // the 2-byte-length command layout.
                handleBleFileData(data)
                return
            }

            // 动态识别包格式（兼容1字节/2字节长度）
            val cmd: Int
            val length: Int
            val cmdOffset: Int

            // 0xFF header layout: big-endian length in bytes 1-2 and the command in byte 3.
            // Example: FF 00 F3 gives length 243. Any other first byte uses the 1-byte-length
            // layout.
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
                // This payload drops cmdOffset+2 leading bytes and the last 2 bytes. A 247-byte
                // packet with cmdOffset 3 keeps indices 5..244, which is 240 bytes. This test runs
                // before any command check, so a 247-byte packet with 0x90 after the command byte
                // is always treated as audio.
                val pcmData = data.sliceArray((cmdOffset + 2) until (data.size - 2))
                try {
                    // 解码数据
                    if (mThreadHandler == null) {
                        // Decoding runs on the mThreadHandler thread, not in the BLE callback. The
                        // thread is started on the first audio packet that finds no handler.
                        startThread()
                    }
                    mThreadHandler?.post {
                        mDecoderModel.decoderData(pcmData) { pcm ->
                            mWavRecorder?.writeData(pcm)
                        }
                    }
                } catch (e: Exception) {
                    // Only failures while starting the thread or posting are caught here. The
                    // posted decode block runs later, outside this try.
                    e.printStackTrace()
                }
                return
            }

            // Only 0x02, 0x80 and 0xA8 go on to record-state parsing. 0x50 is answered here, and
            // all other commands are ignored on this channel.
            if (cmd != 0x02) {
                if (cmd == 0x50) {
                    if (data.size < cmdOffset + 4) {
                        return
                    }
                    // The bind/unbind parse is tried before the discharge parse. actionType 1
                    // marks bind and 2 marks discharge in the dispatched result. The same order is
                    // used on the other channel.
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

            val state = data[cmdOffset + 1]

            var parameter: Int? = null
            var recordOffset = cmdOffset + 2  // state后就是recordId

            // 处理parameter存在的情况
            if (cmd == 0x80) {
                if (cmdOffset + 2 >= data.size) {
                    return
                }
                // The parameter is read as a signed byte, so values 0x80..0xFF become negative.
                parameter = data[cmdOffset + 2].toInt()
                // For 0x80 a parameter byte sits between state and recordId, shifting recordId one
                // byte later.
                recordOffset += 1
            }
            // 0xA8 with state 1 carries no recordId. The current recorder's id is used, or an
            // "unknown_" id built from the current time.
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

            // The recordId takes 13 bytes after recordOffset. Shorter packets are skipped without
            // any event.
            if (recordIdEnd > data.size) {
                return // 数据不足，跳过
            }

            val recordIdBytes = data.sliceArray(recordIdStart until recordIdEnd)

            val recordIdHex = HexConverter.bytesToHex(recordIdBytes)
            if (recordIdHex == null) {
                return // 转换失败，跳过
            }

            // The id is the first 12 characters of the hex string, an underscore, then the
            // remaining characters.
            val recordId = recordIdHex.take(12) + "_" + recordIdHex.drop(12)

            //获取当前录音状态
            val recordState = LiveMeetState.parseState(state, parameter)

            Log.d("BCD", "长度=$length  state=${state.toInt()} parameter=${parameter ?: -1} recordId=$recordId recordState=$recordState")

            // Any parsed state other than these four goes to onMeetError with the recordId.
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

            // Any header other than 0xFF takes the 1-byte-length branch, not only 0x5A.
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

            // Every packet of at least 5 bytes is dispatched raw before command handling,
            // including commands with no branch below.
            dispatchEvent(BleDataReceivedMessage(this@AIMeetService, hex, cmd, "接收命令: 0x${String.format("%02X", cmd)}"))

            val protocolType = if (header == 0xFF) {
                "2字节长度格式(包头0xFF)"
            } else {
                "1字节长度格式(包头0x5A)"
            }
            Log.d(TAG, "BLE收到数据: $hex, 格式=$protocolType, cmd=0x${String.format("%02X", cmd)}, cmdOffset=$cmdOffset")


            // Many branches read fixed indices from byte 3. Byte 3 is the first payload byte only
            // in the 1-byte-length layout (payloadOffset 3). Only branches that use cmdOffset or
            // payloadOffset follow the 0xFF layout.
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
                    // length acts as an end index, not a byte count after the header. Length 10
                    // takes bytes 3..9. The min() guards short packets, and a length of 3 or less
                    // gives an empty value.
                    val address = data.sliceArray(3 until minOf(length, data.size))
                    mFtpInfo.address = String(address)
                    Log.d(TAG, "address=${mFtpInfo.address}")

                    // FTP info is read as a chain: each reply (0x03 address, 0x04 port, 0x05
                    // account, 0x06 password) requests the next, and each step cancels the pending
                    // getFtpRunnable timeout.
                    getFtpPort()
                    dispatchEvent(CommandResultMessage(this@AIMeetService, 0x03, true, this@AIMeetService.mFtpInfo.address))
                }

                0x04 -> { // ftpPort
                    // 取消FTP PORT超时回调
                    mHandler.removeCallbacks(getFtpRunnable)
                    val port = data.sliceArray(3 until minOf(length, data.size))
                    try {
                        // A non-numeric port throws. In that case the callback gets code -2 and is
                        // cleared, so it fires at most once for this failure.
                        mFtpInfo.port = String(port).toInt()
                        Log.d(TAG, "port=${mFtpInfo.port}")

                        getFtpAccount()
                        dispatchEvent(CommandResultMessage(this@AIMeetService, 0x04, true, this@AIMeetService.mFtpInfo.port))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        mFtpCallback?.invoke(false, -2, "端口解析失败")
                        mFtpCallback = null
                        dispatchEvent(CommandResultMessage(this@AIMeetService, 0x04, false, error = "端口解析失败"))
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
                    // The FTP-ready event carries an empty MAC when no device is current.
                    dispatchEvent(FtpInfoReadyMessage(this@AIMeetService, mCurBleDevice?.mac ?: "", mFtpInfo))
                    dispatchEvent(CommandResultMessage(this@AIMeetService, 0x06, true, this@AIMeetService.mFtpInfo))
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
                            this.cmd = 0x18
                        })
                    } else {
                        Log.w(TAG, ">>> [0x18] 设备SN查询应答失败: result=0x${String.format("%02X", response.result)}")
                    }
                }

                0x0A -> {
                    // 使用记录上传(历史)，每条记录8字节
                    val usageLogs = mutableListOf<UsageLogRequest>()
                    // Without a current device id, nothing is parsed or dispatched for this reply.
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
                    val result = when (value.toInt() and 0xFF) {
                        0 -> "无新文件"
                        1 -> "有新文件"
                        255 -> "不支持WiFi功能"
                        else -> "未知($value)"
                    }
                    Log.d(TAG, ">>> [0x0D] 检测新文件应答: raw=$hex, parameter=${value.toInt()}, 结果=$result")
                    // The event gets the signed byte, so 0xFF arrives as -1. The log text above
                    // maps the unsigned value.
                    dispatchEvent(NewFileImportMessage(this@AIMeetService, value.toInt()))
                }

                0x09 -> {
                    val versionBytes = data.sliceArray(3 until minOf(6, data.size))
                    val firmwareVer = String(versionBytes)
                    Log.d(TAG, ">>> [0x09] 版本查询应答: firmwareVer=${firmwareVer})")

                    // 发送 MCU 版本查询指令 (0x15)
                    Log.d(TAG, ">>> [0x15] 发送普元 MCU 版本查询")
                    // The 0x15 MCU query is sent before the MAC check, so it goes out even with no
                    // current device.
                    sendBleCMD(PuyuanVersionProtocol.buildQueryCommand())
                    val macAddress = mCurBleDevice?.mac ?: return
                    val firmwareMessage = FirmwareMessage(this@AIMeetService, macAddress, "firmware_type_version")
                    // Each version character is joined with dots, so "123" becomes "1.2.3".
                    firmwareMessage.version = firmwareVer.map { "$it." }.joinToString("").dropLast(1) // 移除末尾多余的点
                    dispatchEvent(firmwareMessage)
                }

                0x0F -> { // 存储信息返回
                    val valid = data[3].toInt() and 0xFF == 1
                    var totalSpace: Long = 0
                    if (valid && data.size >= 6) {
                        // Total space is a single signed byte, read only when the valid flag is 1
                        // and at least 6 bytes arrived.
                        totalSpace = data[4].toLong()
                        Log.d("totalSpace ", totalSpace.toString())
                    }
                    dispatchEvent(
                        StorageSpaceMessage(
                            sdkMan = this@AIMeetService,
                            type = VMPenEventType.StorageSpaceEvent,
                            valid = valid,
                            totalSpace = totalSpace
                        )
                    )
                }

                0x84 -> {
                    // 开始BLE文件下载应答
                    if (data.size < 10) return
                    val existFlag = (data[cmdOffset + 1].toInt() and 0xFF)
                    if (existFlag == 0) {
                        Log.e(TAG, "[0x84] 文件不存在: $mBleDownloadFileName")
                        dispatchEvent(BleFileDownloadMessage(this@AIMeetService).apply {
                            fileName = mBleDownloadFileName
                            status = -3
                        })
                        // A missing file is reported as status -3, and download state is cleared.
                        cleanupBleDownload()
                    } else {
                        // Everything after cmdOffset+2 except the last 6 bytes is the file name.
                        // Example: cmdOffset 3 and size 20 give a 9-byte name at indices 5..13,
                        // and the package count at 14..16.
                        val fileNameLength = data.size - cmdOffset - 8
                        if (fileNameLength > 0) {
                            val fileNameEnd = cmdOffset + 2 + fileNameLength

                            // 检查索引是否越界
                            if (fileNameEnd + 5 <= data.size) {
                                mBleDownloadFileName = String(data, cmdOffset + 2, fileNameLength, Charsets.US_ASCII)
                                val b0 = (data[fileNameEnd].toInt() and 0xFF)
                                val b1 = (data[fileNameEnd + 1].toInt() and 0xFF)
                                val b2 = (data[fileNameEnd + 2].toInt() and 0xFF)
                                // The package count is 24-bit big-endian. Bytes 00 01 2C give 300.
                                mBleDownloadTotalPackages = (b0 shl 16) or (b1 shl 8) or b2
                                Log.d(TAG, "[0x84] BLE文件下载开始: $mBleDownloadFileName, 总包数=$mBleDownloadTotalPackages")

                                // On successful parsing this return skips the error log below.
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
                    val cpuId = String(data.sliceArray(3 until minOf(19, data.size))).trim()

                    val audioFormat = if (data.size > 19) data[19].toInt() and 0xFF else 0
                    val realtimeTranscribe = if (data.size > 20) data[20].toInt() and 0xFF else 0

                    Log.d(TAG, ">>> [0x14] 设备信息查询应答: cpuId=$cpuId, audioFormat=$audioFormat, realtimeTranscribe=$realtimeTranscribe")
                    dispatchEvent(DeviceSNMessage(this@AIMeetService).apply {
                        this.sn = cpuId
                        this.cmd = 0x14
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
                        error = if (!response.success) "${actionText}WiFi热点失败 (错误码: 0x${String.format("%02X", response.result)})" else null
                    ))
                }

                0x88 -> {
                    // 设备请求升级包
                    mHandler.removeCallbacks(upgradeRunnable)
                    // The packet number comes from bytes 3-4, passed low byte first.
                    val packet = bytesToIntLittleEndian(data[3], data[4])
                    sendUpgrade(packet)
                }

                0x89 -> {
                    // 升级包应答，0 表示升级完成
                    mHandler.removeCallbacks(upgradeRunnable)
                    val packet = bytesToIntLittleEndian(data[3], data[4])
                    // Packet 0 means the upgrade finished. Any other value is the next packet the
                    // device wants. Both paths cancel the upgrade timeout.
                    if (packet == 0) {
                        val macAddress = mCurBleDevice?.mac ?: return
                        dispatchEvent(FirmwareMessage(this@AIMeetService, macAddress, "firmware_type_upgrade_success"))
                    } else {
                        sendUpgrade(packet)
                    }
                }

                0x50 -> {
                    if (data.size < cmdOffset + 4) return
                    val shellProto = DeviceBindProtocol.parseResponse(data, cmdOffset)
                    if (shellProto != null) {
                        dispatchEvent(
                            CommandResultMessage(
                                this@AIMeetService,
                                0x50,
                                success = shellProto.success,
                                data = shellProto.result,
                                error = if (!shellProto.success) "设备绑定/解绑失败" else null,
                                actionType = 1,
                                actionCode = shellProto.action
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
                                    error = if (!p.success) "放电开关操作失败" else null,
                                    actionType = 2,
                                    actionCode = p.action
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
                    // Only 0x95 carries the extra parameter in byte 4. That byte always exists
                    // because packets under 5 bytes were dropped.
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
                    val length2 = (data[1].toInt() and 0xFF shl 8) or (data[2].toInt() and 0xFF)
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

                    // A new list starts only when none is being received. A 0x13/0xB4 arriving
                    // mid-reception matches no branch and is dropped.
                    if ((cmd == 0x13 || cmd == 0xB4) && !mFileListIsReceiving && payloadData.size >= 2) {
                        // 第一包：检查数据是否完整
                        val needWaitNextPacket = length2 + 3 > data.size
                        Log.d(TAG, "0x13/0xB4 第一包，length2=$length2, data.size=${data.size}, needWaitNextPacket=$needWaitNextPacket")
                        if (needWaitNextPacket) {
                            // 先读取文件数量来设置缓冲区大小
                            val fileCount = (payloadData[0].toInt() and 0xFF shl 8) or (payloadData[1].toInt() and 0xFF)
                            Log.d(TAG, "0x13/0xB4 数据不完整，文件数量: $fileCount，继续等待下一包")
                            // fileCount*70+2 is only an initial capacity. The stream grows if the
                            // list is larger.
                            mFileListBuffer = ByteArrayOutputStream(fileCount * 70 + 2)
                            mFileListBuffer?.write(payloadData)
                            mFileListIsReceiving = true
                            mFileListExpectedLength = fileCount
                        } else {
                            Log.d(TAG, "0x13/0xB4 数据完整，直接解析")
                            try {
                                val files = parseAudioFileList(payloadData)
                                Log.d(TAG, "0x13/0xB4 直接解析，解析到 ${files.size} 个文件")
                                if (files.isNotEmpty()) {
                                    dispatchEvent(BleAudioFileListMessage(this@AIMeetService, files.size, files))
                                }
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
                                // When fewer files parse than the first packet announced, the
                                // buffer is kept and receiving stays true. Later 0x1D/0x2D packets
                                // keep appending to it.
                                if (files.size >= mFileListExpectedLength) {
                                    Log.d(TAG, "0x2D 数据完整，解析到 ${files.size} 个文件")
                                    dispatchEvent(BleAudioFileListMessage(this@AIMeetService, files.size, files))
                                    mFileListBuffer = null
                                    mFileListIsReceiving = false
                                    mFileListExpectedLength = 0
                                } else {
                                    Log.w(TAG, "0x2D 解析文件数不足: ${files.size} < $mFileListExpectedLength")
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
                    val accepted = OtaCommandProtocol.isAcceptedResponse(result)
                    Log.d(TAG, "OTA升级命令0x90应答: ${if (accepted) "成功" else "失败"} (0x${String.format("%02X", result)})")
                    // On acceptance the upgrade-success event carries the version stored for this
                    // FTP OTA.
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
                    // The auth flag is stored before readiness is checked, because ready depends
                    // on it.
                    connectionReadiness.authenticated = authSuccess
                    // Success is sent only once, while the state is not already ConnectSuccess.
                    // The connection timeout is cancelled only when the connection is fully ready.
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
                        error = if (!authSuccess) "设备鉴权失败" else null
                    ))
                }
                0x92 -> {
                    // 删除文件应答
                    val removeState = data[3].toInt() and 0xFF
                    // Only state 1 counts as removed. Both a remove event and a command result are
                    // sent.
                    val removed = removeState == 1
                    dispatchEvent(RemoveFileMessage(this@AIMeetService, removed))
                    Log.d(TAG, "删除文件应答: ${if (removed) "成功" else "失败"}")
                    dispatchEvent(CommandResultMessage(
                        this@AIMeetService,
                        0x92,
                        success = removed,
                        data = removeState,
                        error = if (!removed) "删除文件失败" else null
                    ))
                }
                0x0B -> {
                    // 取消超时回调
                    mHandler.removeCallbacks(readWifiRunnable)
                    val data0 = data.sliceArray(3 until minOf(length, data.size))
                    mSSID = String(data0)
                    // WiFi read chain: 0x0B SSID, then password query, then 0x0C password, then
                    // 0x87 open. Each step cancels readWifiRunnable.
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

    private var mLastExpectedPackageNum = -1  // 跟踪期望的下一个包编号
    private val DOWNLOAD_TIMEOUT_MS = 30000L  // 30秒超时

    private val OTA_INFO_PREFS = "ota_info_prefs"
    private val OTA_INFO_KEY = "saved_ota_info"

    // 升级应答超时
    private var upgradeRunnable = Runnable {
        // A timeout is reported only while a device is current.
        val mac = mCurBleDevice?.mac ?: return@Runnable
        val message = FirmwareMessage(this, mac, "firmware_type_upgrade_error")
        message.errorMsg = "响应超时"
        dispatchEvent(message)
    }

    private var getFtpRunnable = Runnable {
        // The timeout reports -1 but leaves mFtpCallback set, so a later port failure can still
        // invoke it.
        mFtpCallback?.invoke(false, -1, "响应超时")
    }
    private var connectFtpRunnale = Runnable {
        Log.d(TAG, "connectFtpRunnale")
        connect2Ftp()
    }
}
