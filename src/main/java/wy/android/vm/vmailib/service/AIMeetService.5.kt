package wy.android.vm.vmailib.service

import android.app.Service
import android.util.Log
import com.clj.fastble.data.BleDevice
import java.io.File
import java.io.FileOutputStream
import wy.android.vm.vmailib.bean.FtpInfo
import wy.android.vm.vmailib.message.BleFileDownloadMessage
import wy.android.vm.vmailib.message.FirmwareMessage
import wy.android.vm.vmailib.ota.WifiSwitchProtocol

// This excerpt of AIMeetService holds the BLE download timeout timer, the storage and
// loading of saved OTA connection details, and the FTP and WiFi steps of firmware upgrade.
// Members declared in the other parts of the class that this excerpt uses:
//   internal fun getMHandler(): Handler
//   fun sendBleCMD(cmd: ByteArray)
//   private fun readWifiForOta(onResult: (String?, String?, Boolean) -> Unit)
//   private fun getFtpInfoForOta(onResult: (Boolean) -> Unit)
//   fun sendOtaUpgradeCommand(firmwarePath: String, firmwareType: Int)
//   internal fun onFtpOtaFailed(message: String)
//   fun dispatchEvent(event: Event<VMPenEventType>)
//   fun getMFtpInfo(): FtpInfo
//   data class SavedOtaInfo(ssid: String, password: String, ftpAddress: String, ftpPort: Int, ftpAccount: String, ftpPassword: String)
// The values of TAG, DOWNLOAD_TIMEOUT_MS, OTA_INFO_PREFS and OTA_INFO_KEY are assigned in the other parts.
class AIMeetService : Service() {

    internal val TAG: String

    // ============ Robust BLE下载管理 ============

    /** 当前 BLE 文件下载状态 */
    internal var mBleDownloadFile: File? = null
    internal var mBleDownloadOutputStream: FileOutputStream? = null
    internal var mBleDownloadFileName = ""
    internal var mBleDownloadBytes = 0L
    internal var mBleDownloadTotalPackages = 0
    internal var mBleDownloadCurrentPackage = 0
    internal var mBleDownloadPacketSize = 0

    /** 下载超时机制 */
    internal var mDownloadTimeoutRunnable: Runnable? = null
    private val DOWNLOAD_TIMEOUT_MS: Long

    /** 最后期望的包序号 */
    internal var mLastExpectedPackageNum = -1

    private lateinit var mFtpInfo: FtpInfo
    internal var mCurBleDevice: BleDevice? = null

    /**
     * 清理BLE下载资源
     */
    internal fun cleanupBleDownload() {
        // If close throws, delete is skipped, but the state below is still reset.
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
        // Removes any pending timeout so only one is ever queued.
        mDownloadTimeoutRunnable?.let { getMHandler().removeCallbacks(it) }
        mDownloadTimeoutRunnable = Runnable {
            Log.e(TAG, "[BLE下载] 超时: 设备停止发送数据, 文件=$mBleDownloadFileName")
            // Inside this Runnable lambda, this is the service, not the Runnable.
            val event = BleFileDownloadMessage(this)
            event.setFileName(mBleDownloadFileName)
            // The file name is read before cleanupBleDownload clears it to "".
            event.setStatus(-5)
            dispatchEvent(event)
            cleanupBleDownload()
            // Cleared so the next start or reset does not try to remove a callback that has
            // already run.
            mDownloadTimeoutRunnable = null
        }
        getMHandler().postDelayed(mDownloadTimeoutRunnable!!, DOWNLOAD_TIMEOUT_MS)
    }

    /**
     * 重置下载超时计时器
     */
    private fun resetDownloadTimeoutTimer() {
        // Same as startDownloadTimeoutTimer: the countdown restarts from DOWNLOAD_TIMEOUT_MS each
        // time.
        mDownloadTimeoutRunnable?.let { getMHandler().removeCallbacks(it) }
        mDownloadTimeoutRunnable = Runnable {
            Log.e(TAG, "[BLE下载] 超时: 设备停止发送数据, 文件=$mBleDownloadFileName")
            val event = BleFileDownloadMessage(this)
            event.setFileName(mBleDownloadFileName)
            event.setStatus(-5)
            dispatchEvent(event)
            cleanupBleDownload()
            mDownloadTimeoutRunnable = null
        }
        getMHandler().postDelayed(mDownloadTimeoutRunnable!!, DOWNLOAD_TIMEOUT_MS)
    }

    // ============ OTA信息缓存 ============
    
    /** SharedPreferences 名称 */
    private val OTA_INFO_PREFS: String
    private val OTA_INFO_KEY: String
    
    /** 当前保存的OTA信息 */
    private var mSavedOtaInfo: SavedOtaInfo? = null
    
    /**
     * 保存OTA连接信息到本地
     */
    private fun saveOtaInfo(info: SavedOtaInfo) {
        // The memory copy is set before the write, so hasSavedOtaInfo reports the new info even if
        // storing it fails.
        mSavedOtaInfo = info
        try {
            val prefs = getSharedPreferences(OTA_INFO_PREFS, MODE_PRIVATE)
            // The string is built by hand with no escaping, so values are stored as written.
            // loadOtaInfo reads back only this flat layout.
            val json = """{"ssid":"${info.ssid}","password":"${info.password}","ftpAddress":"${info.ftpAddress}","ftpPort":${info.ftpPort},"ftpAccount":"${info.ftpAccount}","ftpPassword":"${info.ftpPassword}"}"""
            // apply() writes in the background, so a read straight after may still see the old
            // value on disk.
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
            val json = prefs.getString(OTA_INFO_KEY, null) ?: return null
            // 简单JSON解析
            val map = mutableMapOf<String, String>()
            // Strips the outer braces. Each field must hold no comma or colon to load back, since
            // a pair that does not split into exactly two parts is dropped and that field takes
            // its default.
            val content = json.substring(1, json.length - 1)
            content.split(",").forEach { pair ->
                val parts = pair.split(":")
                if (parts.size == 2) {
                    val key = parts[0].trim().replace("\"", "")
                    val value = parts[1].trim().replace("\"", "")
                    map[key] = value
                }
            }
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
        // Loads lazily once. Any non-null result is cached, so later calls do not read the
        // preferences again until clearSavedOtaInfo resets it.
        if (mSavedOtaInfo == null) {
            mSavedOtaInfo = loadOtaInfo()
        }
        // The WiFi password is not required here. Only the SSID and the three FTP fields must be
        // non-empty.
        return mSavedOtaInfo != null && mSavedOtaInfo!!.ssid.isNotEmpty() && 
               mSavedOtaInfo!!.ftpAddress.isNotEmpty() && 
               mSavedOtaInfo!!.ftpAccount.isNotEmpty() && 
               mSavedOtaInfo!!.ftpPassword.isNotEmpty()
    }
    
    // 临时存储OTA请求信息
    private var mFtpOtaFirmwarePath: String? = null
    private var mFtpOtaVersion: String? = null
    private var mFtpOtaCallback: ((Boolean, String) -> Unit)? = null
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
        // Clears values left by an earlier attempt, so the save in onWifiConnectConfirmed uses
        // only WiFi details read during this attempt.
        mFtpOtaSsid = null
        mFtpOtaPwd = null
        
        Log.d(TAG, "startFtpOtaUpgrade: $firmwarePath, version=$version")
        
        // 通知上层升级开始
        val event1 = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
        event1.setVersion(version)
        dispatchEvent(event1)
        
        // 检查是否有保存的OTA信息
        if (hasSavedOtaInfo()) {
            Log.d(TAG, "Using saved OTA connection information")
            val savedInfo = mSavedOtaInfo
            if (savedInfo != null) {
                // 转换热点SSID，无法转换时使用保存的SSID
                val hotspotSSID = WifiSwitchProtocol.resolveHotspotSsid(mCurBleDevice?.getName(), savedInfo.ssid) ?: savedInfo.ssid
                mFtpOtaSsid = hotspotSSID
                mFtpInfo.setAddress(savedInfo.ftpAddress)
                mFtpInfo.setPort(savedInfo.ftpPort)
                mFtpInfo.setAccount(savedInfo.ftpAccount)
                mFtpInfo.setPwd(savedInfo.ftpPassword)
                
                // 直接跳过WiFi获取和FTP获取，直接显示WiFi连接确认弹框
                val event2 = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
                // The upper layer receives the step as a colon-separated string in the version
                // field, with the same event type as the start event.
                event2.setVersion("WIFI_CONFIRM_SAVED:${hotspotSSID}:${savedInfo.password}")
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
                
                // A null or empty hotspot SSID counts as failure even when result is true.
                if (result && !hotspotSSID.isNullOrEmpty()) {
                    Log.d(TAG, "WiFi信息获取成功: deviceSSID=$deviceSSID, hotspotSSID=$hotspotSSID")
                    
                    mFtpOtaSsid = hotspotSSID
                    mFtpOtaPwd = deviceSSIDPassword
                    
                    // 显示WiFi连接确认弹框
                    val event = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
                    event.setVersion("WIFI_CONFIRM:${hotspotSSID}:${deviceSSIDPassword}")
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
        if (hasSavedOtaInfo() && mFtpInfo.getAddress().isNotEmpty()) {
            Log.d(TAG, "使用保存的FTP信息，直接显示确认弹框")
            val event = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
            event.setVersion("FTP_CONFIRM:${mFtpInfo.getAddress()}:${mFtpInfo.getPort()}:${mFtpInfo.getAccount()}")
            dispatchEvent(event)
            return
        }
        
        // FTP获取
        getFtpInfoForOta { result ->
            if (result) {
                Log.d(TAG, "FTP connection information received")
                // 保存OTA信息到本地
                if (mFtpOtaSsid != null && mFtpOtaPwd != null) {
                    saveOtaInfo(SavedOtaInfo(mFtpOtaSsid!!, mFtpOtaPwd!!, getMFtpInfo().getAddress(), getMFtpInfo().getPort(), getMFtpInfo().getAccount(), getMFtpInfo().getPwd()))
                }
                // 显示FTP连接确认弹框
                val event = FirmwareMessage(this, mCurBleDevice?.getMac() ?: "", "firmware_type_upgrade_start")
                event.setVersion("FTP_CONFIRM:${getMFtpInfo().getAddress()}:${getMFtpInfo().getPort()}:${getMFtpInfo().getAccount()}")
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
            onFtpOtaFailed("固件路径丢失")
        }
    }
    
    /**
     * 取消FTP OTA升级
     */
    fun cancelFtpOtaUpgrade(reason: String = "用户取消") {
        Log.d(TAG, "FTP OTA升级被取消: $reason")
        // Cancellation goes through the same failure path as an error.
        onFtpOtaFailed(reason)
    }
}
