package wy.android.vm.vmailib.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.HandlerThread
import android.util.Log
import kotlinx.coroutines.Job
import wy.android.vm.vmailib.bean.FtpInfo
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.message.CommandResultMessage

class AIMeetService : Service() {

    val liveMeetState: LiveMeetState? get() = meetState

    fun setTempRecordState(state: LiveMeetState) {
    }

    private var meetState: LiveMeetState? = null

    var mFtpInfo: FtpInfo

    val UUID_SERVICE: String
    val UUID_FFF1: String
    val UUID_FFF2: String
    val UUID_SERVICE_RECORD: String
    val UUID_FFE1_RECORD: String
    val UUID_FFE2_RECORD: String

    // handler相关
    private var handlerThread: HandlerThread? = null

    private val job = Job()

    companion object {

        lateinit var BROADCAST_INTENT: String
            private set
        lateinit var ACTION_TYPE: String
            private set


        /**
         * 将毫秒时间戳转换为人类可读的时长格式
         *
         * @param milliseconds 毫秒时间戳
         * @return 格式化后的时长字符串，如：2小时30分钟15秒
         */
        fun getHumanReadableDuration(milliseconds: Long): String {
            // A negative duration throws IllegalArgumentException instead of producing a formatted
            // string.
            if (milliseconds < 0) {
                throw IllegalArgumentException("Duration cannot be negative")
            }

            // Hours are not wrapped at 24, so 9015000 ms gives "2小时30分钟15秒" and 90000000 ms gives
            // "25小时".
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

            // Zero-valued parts are dropped, so 3600000 ms gives "1小时". The empty check makes
            // anything under one second, such as 999 ms, give "0秒" instead of an empty string.
            if (seconds > 0 || result.isEmpty()) {
                result.append("$seconds" + "秒")
            }

            return result.toString()
        }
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
        // An empty command or a connection that is not ready returns false without registering a
        // callback.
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
        // The callback is registered before the bytes go out, so it is in place when the reply
        // arrives. If registration is refused, nothing is sent and false is returned.
        if (sent) {
            sendBleCMD(cmd)
        }
        return sent
    }

    /**
     * This works like sendCommandWithCallback, but the bytes go out through sendRecordCMD.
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

    fun getConnectionSessionId(): Long = connectionGeneration

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After the system kills the service it recreates it and calls this again with a null
        // intent.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        mCurBleDevice?.mac?.let { disconnectDevice(it) }
        job.cancel()
        resetTimer()
        mEventBus.removeEventListeners()
        // quitSafely lets messages already due be handled before the looper stops.
        handlerThread?.quitSafely()
    }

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

    fun bytesToIntLittleEndian(byte1: Byte, byte2: Byte): Int {
        // Masking stops sign extension, so 0xFF stays 255 instead of -1. Bytes 0x34 then 0x12 give
        // 0x1234 (4660).
        return (byte1.toInt() and 0xFF) or ((byte2.toInt() and 0xFF) shl 8)
    }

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
        val response = HardwareVersionProtocol.parseResponse(data, cmdOffset)
        // A reply that cannot be parsed still dispatches a failed 0x17 result, so listeners are
        // not left waiting.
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

        // The result is formatted as two uppercase hex digits, so 5 is logged as 0x05.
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

    data class SavedOtaInfo(
        var ssid: String = "",
        var password: String = "",
        var ftpAddress: String = "",
        var ftpPort: Int = 21,
        var ftpAccount: String = "",
        var ftpPassword: String = ""
    )

}
