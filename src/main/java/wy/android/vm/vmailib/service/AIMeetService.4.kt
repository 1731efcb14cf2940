package wy.android.vm.vmailib.service

import android.app.Service
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.message.AudioFileDirMessage
import wy.android.vm.vmailib.message.AudioFileOperateMessage
import wy.android.vm.vmailib.message.BleFileDownloadMessage
import wy.android.vm.vmailib.model.FtpModel

/**
 * 后台服务
 */
class AIMeetService : Service() {
    val TAG: String = javaClass.simpleName
    var mBleDownloadFileName: String = ""
    var mBleDownloadOutputStream: FileOutputStream? = null
    var mBleDownloadFile: File? = null
    var mBleDownloadPacketSize: Int = 0
    var mBleDownloadTotalPackages: Int = 0
    var mBleDownloadCurrentPackage: Int = 0
    var mBleDownloadBytes: Long = 0
    var mLastExpectedPackageNum: Int = 0
    // 下载超时 Runnable
    var mDownloadTimeoutRunnable: Runnable? = null
    var mFtpCallback: ((Boolean, Int, String) -> Unit)? = null
    var mFtpModel: FtpModel? = null
    private var mReadWifiCallback: ((String, String, Boolean) -> Unit)? = null
    val serviceScope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)
    private lateinit var readWifiRunnable: Runnable
    private lateinit var getFtpRunnable: Runnable

    /**
     * 读取设备 Wifi 信息，20秒后执行 readWifiRunnable
     */
    fun readWifiInfo(onSuccess: (String, String, Boolean) -> Unit) {
        mReadWifiCallback = onSuccess
        // The 20-second runnable is posted before the SSID request, so it runs whether or not the
        // device answers.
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
    fun connectFtp(ftpCallback: (Boolean, Int, String) -> Unit) {
        mFtpCallback = ftpCallback
        // This starts the chain: each step sends one request and posts getFtpRunnable 2 s later to
        // move on.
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

    private fun connect2Ftp() {
        Log.d(TAG, "connectFtpRunnale")
        if (mFtpModel == null) {
            mFtpModel = FtpModel()
        }
        // serviceScope runs on Dispatchers.Main. Success reports (true, 0, ""), and failure
        // reports (false, -1, error text).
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
        serviceScope.launch(Dispatchers.IO) {
            val list = mFtpModel?.listFiles(null)
            val msg = AudioFileDirMessage(this@AIMeetService).apply {
                // The result is a new list, so the message does not share the list returned by the
                // model. It is null when no FtpModel exists.
                this.audioFiles = list?.toMutableList()?.toList()
                this.resultAll = true
            }
            dispatchEvent(msg)
        }
    }

    /**
     * 下载文件
     */
    fun downLoadFile(file: AudioFile, path: String) {
        serviceScope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            var lastTime = 0.0
            var speed = 0.0
            var downloadedSize = 0L

            mFtpModel?.downloadFile(
                file.fileName,
                { bytesRead: Long, totalBytes: Long, percent: Double ->
                    // 计算速度并更新进度
                    val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
                    val interval = elapsed - lastTime
                    // 每0.5秒计算一次速度
                    if (interval > 0.5) {
                        // Speed is in bytes per second. For example, 300000 new bytes over 0.6 s
                        // gives 500000. Between samples, the last computed speed is reported
                        // again.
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
        serviceScope.launch(Dispatchers.IO) {
            try {
                val dir = File(savePath)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val saveFile = File(dir, fileName)
                mBleDownloadFileName = fileName
                mBleDownloadFile = saveFile
                // FileOutputStream truncates an existing file of the same name, so a repeated
                // download starts from empty.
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
                    // Frame layout: 0x84, the ASCII file name, then four bytes. A trailing 0 asks
                    // for a download, and a trailing 0x01 cancels one.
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
                // Status -1 marks a local file error, while -6 marks a packet that failed
                // validation.
                failBleDownload(-1)
            }
        }
    }

    /**
     * 发送取消下载命令并清理资源。
     */
    fun cancelBleDownload() {
        // 发送取消命令
        if (mBleDownloadFileName.isNotBlank()) {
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

        // 清理所有资源
        cleanupBleDownload()
    }


    private fun handleBleFileData(data: ByteArray) {
        // 未开始下载时静默丢弃
        if (mBleDownloadOutputStream == null) return

        val packet: BleFilePacket
        try {
            // The parser is given the sequence number it must see next. Because
            // mLastExpectedPackageNum starts at -1, the first accepted packet is number 0. Any
            // packet out of order, or one the parser rejects, ends the download with status -6.
            packet = BleFilePacket.parse(data, mLastExpectedPackageNum + 1, mBleDownloadTotalPackages)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "[BLE下载] 数据包校验失败: ${e.message}")
            failBleDownload(-6)
            return
        }

        // 包大小与首包不一致视为校验失败
        if (mBleDownloadPacketSize > 0 && packet.payload.size != mBleDownloadPacketSize) {
            failBleDownload(-6)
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
            // A write failure reports status -1, and the message is dispatched before the
            // resources are cleaned up.
            val errMsg = BleFileDownloadMessage(this).apply {
                fileName = mBleDownloadFileName
                status = -1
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
            // This is an estimate from the packet count times the size of packet 0. For example,
            // 50 packets of 180 bytes report 9000. The completion event reports the bytes actually
            // written instead.
            totalBytes = mBleDownloadTotalPackages.toLong() * mBleDownloadPacketSize
            status = 0
            currentPackage = packet.number
            totalPackages = mBleDownloadTotalPackages
        }
        dispatchEvent(progressMsg)

        // 最后一包 → 完成
        if (packet.isLast()) {
            try {
                mBleDownloadOutputStream?.flush()
                mBleDownloadOutputStream?.close()
            } catch (e: Exception) {
                Log.e(TAG, "[BLE下载] 关闭文件失败: ${e.message}")
                failBleDownload(-1)
                return
            }
            // Clearing the stream makes the guard at the top of this method drop any packet that
            // arrives after the last one.
            mBleDownloadOutputStream = null

            // 移除超时 Runnable
            mDownloadTimeoutRunnable?.let { mHandler.removeCallbacks(it) }
            mDownloadTimeoutRunnable = null

            // 发送完成事件
            val finishMsg = BleFileDownloadMessage(this).apply {
                fileName = mBleDownloadFileName
                bytesRead = mBleDownloadBytes
                totalBytes = mBleDownloadBytes
                status = 1
            }
            dispatchEvent(finishMsg)
            Log.d(TAG, "[BLE下载] 完成: $mBleDownloadFileName, 总字节=$mBleDownloadBytes, 总包数=${mBleDownloadCurrentPackage}")

            // 重置状态
            mBleDownloadFileName = ""
            mBleDownloadFile = null
        }
    }

    private fun failBleDownload(status: Int) {
        // The message is built before cleanup so it carries the file name as it stood when the
        // failure happened.
        val msg = BleFileDownloadMessage(this).apply {
            fileName = mBleDownloadFileName
            this.status = status
        }
        cleanupBleDownload()
        mDownloadTimeoutRunnable?.let { mHandler.removeCallbacks(it) }
        mDownloadTimeoutRunnable = null
        dispatchEvent(msg)
    }

}
