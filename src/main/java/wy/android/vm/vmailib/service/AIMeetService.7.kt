package wy.android.vm.vmailib.service

import Audio.AudioProcessingManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import com.clj.fastble.data.BleDevice
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import wy.android.vm.vmailib.BuildConfig
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.eventbus.EventBus
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.DeviceRecordStatusMessage
import wy.android.vm.vmailib.model.WavRecorderModel
import wy.android.vm.vmailib.util.Timer

class AIMeetService : Service() {

    internal val TAG = "AIMeetService"

    private lateinit var mEventBus: EventBus<VMPenEventType>
    private var aiMeetServiceBinder: AIMeetServiceBinder? = null

    internal var mThreadHandler: Handler? = null
    private var handlerThread: HandlerThread? = null

    internal var mAudioProcess: AudioProcessingManager? = null

    internal var mCurBleDevice: BleDevice? = null

    //创建录音对象
    internal var mWavRecorder: WavRecorderModel? = null

    private var mPcmBuffer: ByteArrayOutputStream? = null

    //会议计时
    internal var mMeetTimer: Timer? = null
    internal var meetState: LiveMeetState? = null

    private var bleState: BleState? = null


    /**
     * 升级
     */
    private var mUpgradeBytes: ByteArray? = null


    /**
     * Splits mUpgradeBytes into 240-byte packets, zero-filling the tail. With 500 bytes, position
     * 2 gives offset 480 and copies 20 bytes. An offset past the end or a null mUpgradeBytes
     * yields 240 zero bytes.
     */
    private fun getUpgradeBytesSegment(position: Int): ByteArray {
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
            // Reads in a single call sized by available(). Null is returned for a missing or empty
            // file or for an IOException.
            val bytes = ByteArray(stream.available())
            stream.read(bytes)
            return bytes
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // A return inside finally replaces any earlier return, so a failing close gives null
            // even after a successful read.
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
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val dateStr = dateFormat.format(calendar.time)
        val cal14 = dateStr.padStart(14, '0')
        val theBytes = ByteArray(7)
        // Packs two decimal digits per byte as BCD, for example '1','9' becomes 0x19. The 14
        // digits fill exactly 7 bytes. The time comes from the default time zone and locale.
        for (i in 0 until 14 step 2) {
            val high = cal14[i].digitToInt()
            val low = cal14[i + 1].digitToInt()
            theBytes[i / 2] = ((high and 0x0F) shl 4 or (low and 0x0F)).toByte()
        }
        val digest = MessageDigest.getInstance("MD5").digest(theBytes)
        // A 16-byte MD5 digest is cut to its first 14 bytes, so the command is 1 + 7 + 14 = 22
        // bytes.
        val replyBytes = digest.copyOfRange(0, 14)
        val cmdBytes = mutableListOf<Byte>()
        cmdBytes.add(0x91.toByte())
        cmdBytes.addAll(theBytes.toTypedArray())
        cmdBytes.addAll(replyBytes.toTypedArray())

        sendBleCMD(cmdBytes.toByteArray())

    }

    fun startThread() {
        // Creates a new thread only when none exists or the old one has died, and points
        // mThreadHandler at the new looper.
        if (handlerThread == null || !handlerThread!!.isAlive) {
            handlerThread = HandlerThread("penThread")
            Log.d(TAG, "startThread :penThread")
            handlerThread?.start()
            mThreadHandler = Handler(handlerThread!!.looper)
        }
    }


    private fun readUseLog() {
        val txBytes = byteArrayOf(0x0a, 0x00)
        sendBleCMD(txBytes)
    }


    private fun sendMqtt(byteArray: ByteArray) {

        val header: MutableMap<String, String> = mutableMapOf()
        header["id"] = getMqttId()
        val payload: MutableMap<String, String> = mutableMapOf()

    }

    private fun getMqttId() =
        SimpleDateFormat("yyyyMMddHHmm").format(Date()) + IntRange(1000, 9999).random()


    /*
    启动会议
     */
    private fun startMeet(recordId: String?) {

        Log.d(TAG, "startMeet-->recordId=" + recordId)
        // resetTimer uses !!, so mMeetTimer must be assigned before any meeting starts, stops or
        // fails.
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

            mWavRecorder = WavRecorderModel()
            mWavRecorder!!.wavRecorder(recordId, application)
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

        Log.d(TAG, "reStartMeet-->recordId=" + recordId + " meetState=" + meetState)
        //判断是否录音
        val isRecord = recordId != null && mWavRecorder?.mRecordId == recordId
        var filePath: String? = null
        // Resuming from Pause keeps the elapsed time and reports ReStarting. An existing recorder
        // is reused.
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
                mWavRecorder = WavRecorderModel()
                mWavRecorder!!.wavRecorder(recordId, application)
                filePath = mWavRecorder?.filePath
                mPcmBuffer = ByteArrayOutputStream()
                Log.d(TAG, "reStartMeet   filePath=" + filePath)
            }


            // Unlike the Pause path, the state is reported before the timer is reset and
            // restarted.
            updateMeetState(LiveMeetState.Starting, recordId, filePath)

            resetTimer()
            mMeetTimer?.start()

        }

    }


    /*
    暂停会议
     */
    private fun pauseMeet() {

        updateMeetState(LiveMeetState.Pause)

        mMeetTimer?.pause()
    }


    /*
    结束会议
     */
    internal fun stopMeet(recordId: String? = null) {
        Log.d(TAG, "stopMeet-->recordId=" + recordId + " mWavRecorder?.mRecordId=" + mWavRecorder?.mRecordId)
        //判断是否录音
        if (recordId != null && mWavRecorder?.mRecordId == recordId) {
            // The path is captured before the recorder is cleared, because the posted task runs
            // later.
            val path: String? = mWavRecorder?.filePath
            mWavRecorder?.close()
            mWavRecorder = null

            // Conversion and release run on the handler thread, after audio work already queued on
            // that looper. If path is null the task returns before releasing the processor.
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

        // Listeners receive Stop, but the service then holds Ready without sending a second event.
        meetState = LiveMeetState.Ready

    }

    private fun resetTimer() {
        mMeetTimer!!.reset()
    }


    /*
   结束会议 异常提前终止
    */
    private fun onMeetError(recordId: String? = null, level: LiveMeetState) {
        Log.e(TAG, "onMeetError-->recordId=" + recordId + " mWavRecorder?.mRecordId=" + mWavRecorder?.mRecordId)
        //判断是否录音
        if (recordId != null && mWavRecorder?.mRecordId == recordId) {
            val path: String? = mWavRecorder?.filePath
            mWavRecorder?.close()
            mWavRecorder = null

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

        // The caller's level is sent as the final state, and then the service falls back to Ready
        // just as stopMeet does.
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
        // The state is stored before dispatch, so listeners that read meetState see the new value.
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
        bleState = state
        val message = BleConnectStatusMessage(
            this,
            VMPenEventType.ConnectStatusEvent,
            mac,
            state
        )
        dispatchEvent(message)
    }

    override fun onBind(intent: Intent): IBinder? {
        return aiMeetServiceBinder
    }

    companion object {

        private val ACTION_TYPE = BuildConfig.APPLICATION_ID + ":ACTION_TYPE"

    }

    fun getEventType(type: String): Pair<String, String> {
        return Pair(ACTION_TYPE, type)
    }

    fun dispatchEvent(event: Event<VMPenEventType>) {
        // mEventBus is lateinit. Calling this before it is assigned throws
        // UninitializedPropertyAccessException.
        mEventBus.dispatchEvent(event)
    }

    fun addEventListener(eventType: VMPenEventType, listener: EventListener<VMPenEventType>) {
        mEventBus.addEventListener(eventType, listener)
    }


    fun removeEventListeners() {
        mEventBus.removeEventListeners()
    }

}
