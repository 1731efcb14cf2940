package wy.android.vm.vmailib.service

import android.app.Service
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.clj.fastble.data.BleDevice
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.message.FirmwareMessage
import wy.android.vm.vmailib.model.FtpModel
import wy.android.vm.vmailib.ota.OtaCommandProtocol
import wy.android.vm.vmailib.util.ChecksumCalculatorUtils

class AIMeetService : Service() {
    internal val TAG = this.javaClass.simpleName
    internal val serviceScope = CoroutineScope(Dispatchers.Main + job)

    internal var mFtpModel: FtpModel? = null

    /** FTP上传用：当前连接的BLE设备 */
    internal var mCurBleDevice: BleDevice? = null

    private var mUpgradeBytes: ByteArray? = null
    private var upgradeRunnable: Runnable
    private var mUpgradeTotalPackets: Int = 0

    /**
     * 读取WiFi信息
     */
    private fun readWifiForOta(onResult: (String, String, Boolean) -> Unit) {
        Log.d(TAG, "readWifiForOta: 开始获取WiFi信息")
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
        var runnable: Runnable? = null
        var count = 0
        // 信息接收完成时取消超时并回调（暂未使用）
        val checkComplete = {
            count++
            runnable?.let { handler.removeCallbacks(it) }
            onResult(true)
        }

        // This fires after 8 seconds and reports false unless a successful check removes it first.
        runnable = Runnable {
            onResult(false) // 超时回调
        }

        // 设置8秒超时
        handler.postDelayed(runnable, 8000)

        // The four requests go out 500 ms apart, so the last one is sent about 1.5 seconds after
        // launch.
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
        // 20 more tries, so the last check comes about 11 seconds in.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // 检查FTP地址、端口、账号和密码
                val hasWifi = mFtpInfo.address.length > 0
                val hasIp = mFtpInfo.port != 0
                val hasAccount = mFtpInfo.account.length > 0
                val hasPwd = mFtpInfo.pwd.length > 0

                // All four FTP fields must be filled: non-empty address, account and password, and
                // a non-zero port.
                if (hasWifi && hasIp && hasAccount && hasPwd) {
                    // Removing the timeout here keeps it from reporting false after success has
                    // already been reported.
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
                // The start event reports 0 of 100 so listeners show progress before the
                // connection exists.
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
                        // 连接成功后发送升级命令
                        sendOtaUpgradeCommand(firmwarePath, 0x03)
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
            // A missing file is reported through onFtpOtaFailed instead of throwing.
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
        Log.e(TAG, "FTP OTA升级失败: $message")
        val errorMsg = FirmwareMessage(
            this@AIMeetService,
            mCurBleDevice?.mac ?: "",
            "firmware_type_upgrade_error"
        )
        errorMsg.errorMsg = message
        dispatchEvent(errorMsg)
        // Each failure produces both a dispatched error event and a callback.
        mFtpOtaCallback?.invoke(false, message)
    }

    // FTP OTA回调
    private var mFtpOtaCallback: ((Boolean, String) -> Unit)? = null

    /**
     * 启动OTA升级
     *
     * @param filePath 升级文件路径
     * @param version 升级版本号
     */
    @Throws(FileNotFoundException::class)
    fun startUpgrade(filePath: String, version: String) {
        mUpgradeBytes = readFileToByteArray(filePath)
        // With the default 240-byte packets, a 1000-byte file gives ceil(1000 / 240) = 5 packets.
        mUpgradeTotalPackets =
            calculateTotalPackets(mUpgradeBytes ?: ByteArray(0))
        Log.d(
            TAG,
            "startUpgrade,文件大小：${mUpgradeBytes?.size} 总共包数:$mUpgradeTotalPackets version$version"
        )
        val bytes = ArrayList<Byte>()
        bytes.add(0x89.toByte())
        // Dots are removed and the remaining characters go out as UTF-8 bytes, so "1.2.3" is sent
        // as the bytes of "123".
        bytes.addAll(version.replace(".", "").toByteArray().toTypedArray())

        val size = mUpgradeBytes?.size ?: 0;
        // The size goes out as four little-endian bytes, so 70000 (0x00011170) is sent as 70 11 01
        // 00.
        bytes.add((size and 0xFF).toByte()) // 最低字节
        bytes.add(((size ushr 8) and 0xFF).toByte()) // 第二字节
        bytes.add(((size ushr 16) and 0xFF).toByte()) // 第三字节
        bytes.add(((size ushr 24) and 0xFF).toByte()) // 最高字节
        sendBleCMD(bytes.toByteArray())
        // upgradeRunnable runs 2 seconds after the header is sent.
        mHandler.postDelayed(upgradeRunnable, 2000)
    }


    private fun sendUpgrade(packetNumber: Int) {
        val bytes = ArrayList<Byte>()
        bytes.add(0x90.toByte())
        // The packet number goes out as two little-endian bytes, so 300 is sent as 2C 01 and
        // numbers above 65535 wrap.
        bytes.add((packetNumber and 0xFF).toByte())
        bytes.add(((packetNumber shr 8) and 0xFF).toByte())
        bytes.addAll(getUpgradeBytesSegment(packetNumber).toTypedArray())
        sendBleCMD(bytes.toByteArray())
        // Each packet schedules upgradeRunnable again 2 seconds later.
        mHandler.postDelayed(upgradeRunnable, 2000)

        // Without a current device the packet is still sent, but no progress event is dispatched.
        val firmwareDevice = mCurBleDevice?.getMac() ?: return
        var firmware = FirmwareMessage(this, firmwareDevice, "firmware_type_upgrading")
        // For empty firmware the progress fields stay unset.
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
        val totalBytes = byteArray.size
        // 使用 Math.ceil 处理不能整除的情况
        return Math.ceil(totalBytes.toDouble() / packetSize).toInt()
    }



}
