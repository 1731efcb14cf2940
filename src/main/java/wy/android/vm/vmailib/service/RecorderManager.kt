/*
 * Drives a recorder device through a bound AIMeetService, forwarding BLE, FTP, OTA and MQTT
 * requests to it. init stores the application context, configures the BleManager singleton, then
 * binds the service and registers this object as a broadcast receiver. Until onServiceConnected
 * hands over the binder, aiMeetService is null, so every forwarding method does nothing or returns
 * false or null. Once the service is connected, one listener is subscribed to every VMPenEventType
 * on the service and re-dispatches those events on this manager's own EventBus, so callers
 * register listeners here. release undoes the receiver registration, the binding and the
 * subscriptions.
 */
package wy.android.vm.vmailib.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.clj.fastble.BleManager
import java.io.FileNotFoundException
import java.util.UUID
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.bean.FtpInfo
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.eventbus.EventBus
import wy.android.vm.vmailib.eventbus.EventListener

class RecorderManager: BroadcastReceiver() {

    /**
     * Application context set by init; initService and registerReceiver read it, so they can only
     * run after that assignment.
     */
    private lateinit var context: Context

    private val TAG: String = javaClass.simpleName

    private var aiMeetService: AIMeetService? = null

    /**
     * UUID in the Bluetooth base-UUID form; scanOtaDevice hands it to the service's scanBle, while
     * scanBle sends no UUID array.
     */
    private val otaServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

    /**
     * Volatile so that a write made in the connection callback is seen by threads that call
     * initService or release.
     */
    @Volatile
    private var bindedService = false

    var currentDeviceName: String? = null

    /**
     * Returns null whenever the service is not bound yet or has been released, as do the other
     * getters that go through aiMeetService.
     */
    fun getCurrentDeviceMac() : String?{
        return aiMeetService?.getConnectedDeviceMac()
    }

    fun getConnectionSessionId(): Long? {
        return aiMeetService?.getConnectionSessionId()
    }

    private val serviceConnection = MyServiceConnection()

    // Broadcast receiver management
    @Volatile
    private var receiverRegistered = false

    /**
     * Action string that the manager's own receiver filters on; because the filter is built once
     * in registerReceiver, changing this var after init does not change the registered filter.
     */
    var CALLBACK_TO_ACTIVITY = "RecorderManager.callbackToActivity"

    override fun onReceive(context: Context, intent: Intent) {
    }

    fun init(app: Application) {
        // Stored first because initService, called last, binds the service and registers the
        // receiver through this context.
        context = app
        //初始化蓝牙模块
        BleManager.getInstance().init(app)
        // Process-wide BleManager settings: 10 reconnect attempts 5000 ms apart, a 10000 ms
        // connect timeout and a 5000 ms operation timeout, shared by every user of the singleton.
        BleManager.getInstance().enableLog(true)
            .setReConnectCount(10, 5000)
            .setConnectOverTime(10000)
            .setOperateTimeout(5000)
        // BleManager splits longer writes into chunks of at most 247 bytes.
        BleManager.getInstance().setSplitWriteNum(247)
        initService()
    }

    fun scanBle() {
        aiMeetService?.scanBle()
    }

    fun scanOtaDevice() {
        aiMeetService?.scanBle(arrayOf(otaServiceUuid))
    }

    fun stopScan() {
        aiMeetService?.stopScan()
    }

    fun connectDevice(mac: String) {
        aiMeetService?.connectDevice(mac)
    }

    fun disconnect(mac: String) {
        aiMeetService?.disconnectDevice(mac)
    }

    fun connectMQTT() {
        aiMeetService?.connectMQTT()
    }

    fun isBleConnected(): Boolean {
        // False both when no service is bound and when the service reports no link.
        return (aiMeetService!=null && aiMeetService!!.isBleConnected())
    }

    /**
     * 读电量
     */
    fun readElectric() {
        aiMeetService?.sendBleCMD(byteArrayOf(0x01.toByte()))
    }

    /**
     * 获取在线新文件记录
     */
    fun checkNewFile() {
        android.util.Log.d("RecorderManager", ">>> checkNewFile() 被调用，发送 0x0D 命令")
        aiMeetService?.sendBleCMD(byteArrayOf(0x0D.toByte()))
    }

    fun removeFile(recordId: String) {
        try {
            // Exceptions from the service are only printed, so the caller gets no signal that
            // removal failed.
            aiMeetService?.removeFtpFile(recordId)
        }catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 获取设备实时的录音状态
     */
    fun readRecordState() {
        // Goes through sendRecordCMD rather than sendBleCMD; the commands in this class are split
        // between those two service paths, so changing the method changes the path a command
        // takes.
        aiMeetService?.sendRecordCMD(byteArrayOf(0x02.toByte()))
    }

    /**
     * 读WIFI 名称
     */
    fun readWifiName() {
        aiMeetService?.sendBleCMD(byteArrayOf(0x03.toByte()))
    }

    /**
     * 读固件版本
     */
    fun readFirmwareVer() {
        aiMeetService?.sendBleCMD(byteArrayOf(0x09.toByte()))
    }

    /**
     * 读硬件版本
     */
    fun readHardwareVersion(timeout: Long = 5000L, callback: CommandManager.CommandCallback? = null) : Boolean {
        // The Elvis fallback turns the not-bound case into false, so a false return does not by
        // itself mean the query failed on the device.
        return aiMeetService?.queryHardwareVersion(timeout, callback)?:false
    }

    /**
     * 读设备号
     */
    fun readDeviceSN() {
        aiMeetService?.sendBleCMD(byteArrayOf(0x14.toByte()))
    }

    /**
     * 读设备号18字节
     */
    fun readDeviceSN18() {
        // Unlike the single 0x14 byte in readDeviceSN, this command's bytes come from
        // DeviceSnProtocol.buildQueryCommand.
        aiMeetService?.sendBleCMD(DeviceSnProtocol.buildQueryCommand())
    }

    /**
     * 读剩余存储空间
     */
    fun readStorageSpace() {
        aiMeetService?.sendBleCMD(byteArrayOf(0x0F.toByte()))
    }

    /**
     * With no service bound, nothing is called and nothing is thrown.
     */
    @Throws(FileNotFoundException::class)
    fun upgrade(path: String, version: String) {
        aiMeetService?.startUpgrade(path, version)
    }

    /**
     * FTP OTA 升级
     *
     * @param path 固件路径
     * @param version 版本号
     * @param callback 升级回调
     */
    fun upgradeByFtp(path: String, version: String, callback: ((Boolean, String) -> Unit)? = null) {
        // The callback is handed to the service, so it is never invoked while no service is bound.
        aiMeetService?.startFtpOtaUpgrade(path, version, callback)
    }

    /**
     * FTP OTA: 设备Wi-Fi连接确认
     */
    fun confirmFtpOtaWifi() {
        // The FTP OTA steps run in the service; this method and the ones below only forward the
        // caller's confirmations and commands to it.
        aiMeetService?.onWifiConnectConfirmed()
    }

    /**
     * FTP OTA: FTP连接确认
     */
    fun confirmFtpOtaFtp() {
        aiMeetService?.onFtpConnectConfirmed()
    }

    /**
     * FTP OTA：发送升级命令
     */
    fun sendFtpOtaUpgradeCommand(firmwarePath: String, firmwareType: Int) {
        aiMeetService?.sendOtaUpgradeCommand(firmwarePath, firmwareType)
    }

    /**
     * FTP OTA: 取消升级流程
     */
    fun cancelFtpOta(reason: String = "用户取消") {
        aiMeetService?.cancelFtpOtaUpgrade(reason)
    }

    /**
     * FTP OTA: 清除保存的OTA信息
     */
    fun clearSavedOtaInfo() {
        aiMeetService?.clearSavedOtaInfo()
    }

    /**
     * FTP OTA: 检查是否有保存的OTA信息
     */
    fun hasSavedOtaInfo(): Boolean {
        return aiMeetService?.hasSavedOtaInfo() ?: false
    }

    /**
     * 读指示灯状态
     */
    fun readPilotLamp() {
        aiMeetService?.sendRecordCMD(byteArrayOf(0x0E.toByte()))
    }

    /**
     * 控制指示灯状态(record)
     */
    fun sendPilotLamp(onOff: Boolean) {
        aiMeetService?.sendRecordCMD(byteArrayOf(0x95.toByte(), if (onOff) 0x01.toByte() else 0x00.toByte()))
    }

    /**
     * 关机
     */
    fun sendPowerOff() {
        // Sends the same 0x85, 0x00 bytes as powerOff, but on the record path instead of the BLE
        // path.
        aiMeetService?.sendRecordCMD(byteArrayOf(0x85.toByte(), 0x00.toByte()))
    }

    /**
     * 开始录音
     */
    fun startMeet(){
        // Picks the second byte from the service's liveMeetState: 0x03 when it is Pause, otherwise
        // 0x01; with no service, null is not Pause, so the else branch runs and its call is
        // skipped as well.
        if (aiMeetService?.liveMeetState == LiveMeetState.Pause) {
            aiMeetService?.sendRecordCMD(byteArrayOf(0x80.toByte(), 0x03.toByte()))
        } else {
            aiMeetService?.sendRecordCMD(byteArrayOf(0x80.toByte(), 0x01.toByte()))
        }
    }

    /**
     * 暂停录音
     */
    fun pauseMeet() {
        // The local state is set before the command goes out, without waiting for any reply from
        // the device.
        aiMeetService?.setTempRecordState(LiveMeetState.Pause)
        aiMeetService?.sendRecordCMD(byteArrayOf(0x80.toByte(), 0x02.toByte()))
    }

    /**
     * 结束录音
     */
    fun stopMeet() {
        aiMeetService?.setTempRecordState(LiveMeetState.Stop)
        aiMeetService?.sendRecordCMD(byteArrayOf(0x80.toByte(), 0x00.toByte()))
    }

    /**
     * 关机(ble)
     */
    fun powerOff() {
        aiMeetService?.sendBleCMD(byteArrayOf(0x85.toByte(), 0x00.toByte()))
    }

    /**
     * 复位
     */
    fun resetDevice() {
        aiMeetService?.sendBleCMD(byteArrayOf(0x86.toByte(), 0x00.toByte()))
    }

    /**
     * WIFI开关
     */
    fun wifiOnOff(onOff: Boolean) {
        if (onOff) {
            aiMeetService?.sendBleCMD(byteArrayOf(0x87.toByte(), 0x01.toByte())) //wifi开
        } else {
            aiMeetService?.sendBleCMD(byteArrayOf(0x87.toByte(), 0x00.toByte())) //wifi关
        }
    }

    fun connectFtp(ftpCallback: ((Boolean, code: Int, message: String) -> Unit)?){
        aiMeetService?.connectFtp(ftpCallback)
    }

    fun downLocalFile(audioFile: AudioFile, path: String){
        aiMeetService?.downLoadFile(audioFile, path)
    }

    /**
     * wifi信息 回调（ssid，wifiPassword，isFort5G）
     */
    fun startWifiFunc(onSuccess: ((ssid:String?, wifiPassword:String?, isFort5G: Boolean) -> Unit)?) {
        aiMeetService?.readWifiInfo(onSuccess)
    }

    fun getRecordPcmData(path: String):ByteArray ?{
        return aiMeetService?.getRecordPcmData(path)
    }

    fun getAudioFiles(){
        aiMeetService?.getDeviceFiles()
    }

    fun exitFtp() {
        aiMeetService?.exitFtp()
    }

    /**
     * 开始BLE 录音文件下载
     */
    fun startBleDownloadFile(fileName: String, savePath: String) {
        aiMeetService?.startBleDownloadFile(fileName, savePath)
    }

    /**
     * 取消当前BLE录音文件下载
     */
    fun cancelBleDownload() {
        aiMeetService?.cancelBleDownload()
    }

    //=== RecorderManager 侧快捷方法 ===//

    fun setNoiseReduction(enabled: Boolean) {
        val cmd = byteArrayOf(0xA8.toByte(), if (enabled) 0x01 else 0x00)
        aiMeetService?.sendBleCMD(cmd)
    }

    fun setNoiseReductionLevel(level: Int) {
        // The level is clamped before the cast, e.g. 7 becomes 4 and -2 becomes 0, so the payload
        // byte stays in 0..4.
        val safe = level.coerceIn(0, 4)
        val cmd = byteArrayOf(0xA9.toByte(), safe.toByte())
        aiMeetService?.sendBleCMD(cmd)
    }

    fun setGainLevel(level: Int) {
        // The same clamp with range 0..30: a level of 45 is sent as 30.
        val safe = level.coerceIn(0, 30)
        val cmd = byteArrayOf(0xAA.toByte(), safe.toByte())
        aiMeetService?.sendBleCMD(cmd)
    }

    fun queryDeviceSwitchStatus() {
        val cmd = byteArrayOf(0x73.toByte())
        aiMeetService?.sendBleCMD(cmd)
    }


    /**
     * 查询设备内本地已保存音频文件列表
     */
    fun queryLocalAudioFiles() {
        android.util.Log.d("RecorderManager", ">>> queryLocalAudioFiles() 被调用，发送 0x13 命令")
        val cmd = byteArrayOf(0x13.toByte())
        aiMeetService?.sendBleCMD(cmd)
    }


    fun getFtpInfo(): FtpInfo? {
        return aiMeetService?.mFtpInfo
    }

    /*******************************private*********************************************/

    private fun initService() {
        // Guards against double binding: a second init after a successful bind skips both the bind
        // and the receiver registration.
        if (aiMeetService == null && bindedService == false) {
            // Storing bind's result means a failed bind leaves the flag false, so a later init can
            // try again.
            bindedService = RecorderServiceConnector(context, serviceConnection).bind()
            if (!bindedService) {
                Log.w(TAG, "Unable to bind AIMeetService")
            }

            // Register broadcast receiver only once
            if (!receiverRegistered) {
                // registerReceiver sets receiverRegistered itself, which tells release to
                // unregister.
                registerReceiver(this)
            }
        }

    }

    private fun registerReceiver(receiver: BroadcastReceiver) {
       val filter = IntentFilter().apply {
            addAction(CALLBACK_TO_ACTIVITY)
        }
        // From Android 14 (API 34), context-registered receivers must say whether they are
        // exported; NOT_EXPORTED limits the filter to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        receiverRegistered = true
    }

    fun release() {
        Log.d(TAG, "Releasing RecorderManager resources...")
        // The manager's own listeners are dropped first, so no caller hears events during
        // teardown.
        removeEventListeners()
        // Unregister broadcast receiver and unbind service
        if (receiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it lets release go on to the unbind step.
            try {
                context.unregisterReceiver(this)
                Log.d(TAG, "BroadcastReceiver unregistered successfully")
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "BroadcastReceiver was not registered or already unregistered")
            }
            receiverRegistered = false
        }
        if (bindedService) {
            try {
                // Android does not call onServiceDisconnected on an explicit unbind, so the
                // service listeners and the service reference are cleared by hand below.
                context.unbindService(serviceConnection)
                Log.d(TAG, "Service unbound successfully")
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Service was not bound")
            }
            bindedService = false
        }

        // Clean up service reference
        aiMeetService?.removeEventListeners()
        // After this, every forwarding method is a no-op until init binds again.
        aiMeetService = null

        Log.d(TAG, "RecorderManager resources released")
    }

    private fun registerReceiver() {
        val receiver = AIBroadcastReceiver()
        val filter = IntentFilter(AIMeetService.BROADCAST_INTENT)

        // 针对不同 Android 版本选择合适的 flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED  // Android 14+
            )
        } else {
            context.registerReceiver(
                receiver,
                filter
            )
        }
    }

    private inner class AIBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val receivedMessage = intent.getStringExtra("message")
            val action = intent.action

            // 处理接收到的消息
            Log.d("MyBroadcastReceiver", "Received message: $receivedMessage")
        }
    }

    private inner class MyServiceConnection : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(TAG, "onServiceConnected")
            // Cast the IBinder and get the AIMeetService instance
            val binder = service as AIMeetServiceBinder
            aiMeetService = binder.getService()
            bindedService = true

            // ServiceCreateEvent goes out before the forwarding listener is attached, telling
            // listeners registered here that the service is ready.
            dispatchEvent(Event(this@RecorderManager, VMPenEventType.ServiceCreateEvent))

            // The same listener is attached for every event type, so each service event reaches
            // mEventBus and is re-dispatched unchanged.
            VMPenEventType.values().forEach {
                aiMeetService?.addEventListener(it, mEventListener)
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            aiMeetService?.removeEventListeners()
            // With the reference cleared, forwarding calls become no-ops until a new connection
            // arrives.
            aiMeetService = null
        }
    }

    /**
     * Local bus for listeners added through addEventListener, fed only by mEventListener and
     * dispatchEvent.
     */
    private val mEventBus = EventBus<VMPenEventType>()
    private val mEventListener = EventListener<VMPenEventType> { event ->
        dispatchEvent(event)
    }

    fun addEventListener(eventType: VMPenEventType, listener: EventListener<VMPenEventType>) {
        mEventBus.addEventListener(eventType, listener)
    }

    fun removeEventListener(listener: EventListener<VMPenEventType>) {
        mEventBus.removeEventListener(listener)
    }

    fun removeEventListener(eventType: VMPenEventType, listener: EventListener<VMPenEventType>) {
        mEventBus.removeEventListener(eventType, listener)
    }

    fun removeEventListeners() {
        mEventBus.removeEventListeners()
    }

    fun dispatchEvent(event: Event<VMPenEventType>) {
        mEventBus.dispatchEvent(event)
    }

    // --- Command callback wrappers ---
    fun sendCommand(cmd: ByteArray, timeout: Long = 5000L, callback: CommandManager.CommandCallback? = null): Boolean {
        // Comparing with true maps a null result (no service) to false, so false covers both not
        // bound and rejected by the service.
        return aiMeetService?.sendCommandWithCallback(cmd, timeout, callback) == true
    }

    /**
     * 设备绑定/解绑指令
     * isBind=true 绑定，false 解绑
     */
    fun sendDeviceBindCommand(isBind: Boolean, timeout: Long = 5000L, callback: CommandManager.CommandCallback? = null): Boolean {
        val cmd = DeviceBindProtocol.buildCommand(isBind)
        // The bind and discharge commands use the record path with a callback, whereas sendCommand
        // uses sendCommandWithCallback.
        return aiMeetService?.sendRecordCommandWithCallback(cmd, timeout, callback) == true
    }

    /**
     * 放电控制指令
     * on=true 开始放电，false 停止放电
     */
    fun sendDischargeCommand(on: Boolean, timeout: Long = 5000L, callback: CommandManager.CommandCallback? = null): Boolean {
        val cmd = DischargeProtocol.buildCommand(on)
        return aiMeetService?.sendRecordCommandWithCallback(cmd, timeout, callback) == true
    }

    fun getCommandManager(): CommandManager? {
        return aiMeetService?.getCommandManager()
    }

    fun isCommandPending(cmd: Int): Boolean {
        // False when there is no service or no CommandManager, as well as when the command is not
        // pending.
        return aiMeetService?.getCommandManager()?.isCommandPending(cmd) == true
    }

    fun cancelCommandCallback(cmd: Int) {
        aiMeetService?.getCommandManager()?.cancelCommandCallback(cmd)
    }

    // Wrapper callbacks for query helpers
    fun readWifiInfoWithCallback(timeout: Long = 10000L, callback: ((ssid: String?, wifiPassword: String?, isFort5G: Boolean) -> Unit)?) {
        // Wraps the caller's callback so the service always gets a non-null lambda; with a null
        // callback the result is dropped.
        aiMeetService?.readWifiInfo { ssid, wifiPassword, isFort5G ->
            callback?.invoke(ssid, wifiPassword, isFort5G)
        }
    }

    fun connectFtpWithCallback(timeout: Long = 10000L, callback: ((Boolean, code: Int, message: String) -> Unit)?) {
        aiMeetService?.connectFtp { success, code, message ->
            callback?.invoke(success, code, message)
        }
    }

    fun testAudioMain(inputPath: String, outPath: String){

    }

    /**
     * True only while a service reference is held, that is, after onServiceConnected and before
     * release or onServiceDisconnected.
     */
    val isServiceConnect: Boolean
        get() = aiMeetService != null
}
