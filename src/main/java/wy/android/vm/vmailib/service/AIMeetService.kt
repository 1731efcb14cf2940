package wy.android.vm.vmailib.service

import Audio.AudioProcessingManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.bean.FtpInfo
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.bean.RecorderBean
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventBus
import wy.android.vm.vmailib.model.FtpModel
import wy.android.vm.vmailib.model.WavRecorderModel
import wy.android.vm.vmailib.util.Timer

/**
 * Android service that holds the state for the BLE device, recording, file download, OTA upgrade
 * and Wi-Fi/FTP. Android keeps at most one instance of it running at a time.
 */
class AIMeetService : Service() {
    private var aiMeetServiceBinder: AIMeetServiceBinder? = null

    var mWavRecorder: WavRecorderModel? = null

    private var mSSID: String? = null
    private var mPassword: String? = null
    var mCurBleDevice: BleDevice? = null
    private var mReadWifiCallback: ((String, String, Boolean) -> Unit)? = null
    private val minBufferSize: Int = 0
    var mFtpModel: FtpModel? = null

    private var handlerThread: HandlerThread? = null

    var mCommandManager: CommandManager? = null
    /**
     * This must be assigned before it is first read, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mDeviceInfo: RecorderBean

    private var electric: Int = 0
    var mThreadHandler: Handler? = null
    var meetState: LiveMeetState? = null
    private var bleState: BleState? = null
    private val UUID_SERVICE: String = ""
    private val UUID_FFF1: String = ""
    private val UUID_FFF2: String = ""

    private val UUID_SERVICE_RECORD: String =
        ""
    private val UUID_FFE1_RECORD: String = ""
    private val UUID_FFE2_RECORD: String = ""

    private val TAG = "AIMeetService"

    // Connection generation counter.
    @Volatile
    var connectionGeneration: Long = 0L

    var connectionTimeout: Runnable? = null

    var mAudioProcess: AudioProcessingManager? = null

    private var mPcmBuffer: ByteArrayOutputStream? = null

    var mMeetTimer: Timer? = null

    /**
     * This must be assigned before it is first used, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mEventBus: EventBus<VMPenEventType>

    // 命令发送速率限制：保证相邻命令发送间隔 >= CMD_SEND_MIN_INTERVAL_MS
    @Volatile private var nextCmdSendTimeMs: Long = 0L
    private val CMD_SEND_MIN_INTERVAL_MS = 0L

    // 服务协程作用域（主线程）
    private val job: CompletableJob = Job()
    /**
     * Job rather than SupervisorJob, so one failing child coroutine cancels this scope and all its
     * siblings. Everything launched here runs on the main thread.
     */
    val serviceScope = CoroutineScope(Dispatchers.Main + job)

    // 输出流
    var mBleDownloadOutputStream: FileOutputStream? = null
    var mBleDownloadFile: File? = null
    var mBleDownloadPacketSize = 0 //每包大小
    var mBleDownloadCurrentPackage = 0//当前下载到第几包
    var mBleDownloadTotalPackages = 0 //需下载包数
    var mBleDownloadBytes = 0L

    /**
     * Created on first use and bound to the main looper, so runnables posted to it run on the main
     * thread.
     */
    private val mHandler by lazy {
        Handler(mainLooper)
    }


    var mBleDownloadFileName: String? = null

    // 音频解码模型（延迟初始化）
    private val mDecoderModel by lazy {
        VMAudioDecoderModelFactory.create()
    }


    var mLastExpectedPackageNum = 0

    // 文件列表接收缓冲区
    private var mFileListBuffer: ByteArrayOutputStream? = null
    private var mFileListExpectedLength = 0
    private var mFileListIsReceiving = false

    // ===== OTA升级相关字段 =====
    private var mUpgradeTotalPackets = 0

    private var mUpgradeBytes: ByteArray? = null
    var mDownloadTimeoutRunnable: Runnable? = null
    private val DOWNLOAD_TIMEOUT_MS = 0L
    /**
     * Connection readiness synchronization.
     */
    val connectionReadiness = BleConnectionReadiness()

    private val recordNotifyCallback = object : BleNotifyCallback() {
        override fun onNotifySuccess() {
        }

        override fun onNotifyFailure(exception: BleException?) {
        }

        override fun onCharacteristicChanged(data: ByteArray?) {
        }
    }
    private val bleNotifyCallback = object : BleNotifyCallback() {
        override fun onNotifySuccess() {
        }

        override fun onNotifyFailure(exception: BleException?) {
        }

        override fun onCharacteristicChanged(data: ByteArray?) {
        }
    }

    // ===== WiFi扫描相关字段 =====
    private var readWifiRunnable: Runnable? = null
    private var mFtpInfo: FtpInfo? = null
    private var getFtpRunnable: Runnable? = null
    private var connectFtpRunnale: Runnable? = null
    var mFtpCallback: ((Boolean, Int, String) -> Unit)? = null

    // ===== OTA信息持久化 =====
    private val OTA_INFO_PREFS = ""
    private val OTA_INFO_KEY = ""
    private var upgradeRunnable: Runnable? = null

    // 保存的升级信息
    private var mSavedOtaInfo: SavedOtaInfo? = null

    private var mFtpOtaCallback: ((Boolean, String) -> Unit)? = null
    private var mFtpOtaSsid: String? = null
    private var mFtpOtaPwd: String? = null
    private var mFtpOtaVersion: String? = null
    private var mFtpOtaFirmwarePath: String? = null

    /**
     * Any broadcast that reaches this receiver stops the service. The context and intent are never
     * inspected.
     */
    private val forceStopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            stopSelf()
        }
    }


    companion object {
        val BROADCAST_INTENT = "wy.android.vm.vmailib.service.aibroadcast"
        val ACTION_TYPE = "action_type"
    }
}
