package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.data.utils.BluetoothAccess
import com.telvovex.app.data.utils.TransferWakeLock
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.domain.repository.IRecordingRepository
import com.telvovex.app.domain.usecase.DownloadRecordingsUseCase
import com.telvovex.app.domain.usecase.GetRecordingFilesUseCase
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventListener

/**
 * The Application passed in also backs AndroidViewModel and the transfer wake lock, so both share
 * the app-wide context.
 */
class HomeViewModel(
    private val application: Application,
    private val getRecordingFilesUseCase: GetRecordingFilesUseCase,
    private val downloadRecordingsUseCase: DownloadRecordingsUseCase,
    private val deviceRepository: IDeviceRepository,
    private val recordingRepository: IRecordingRepository,
    private val backendApiClient: BackendApiClient,
    private val transcriptionRepository: TranscriptionRepository,
    private val bluetoothAccess: BluetoothAccess
) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "HomeViewModel"
        private const val SN_READ_TIMEOUT_MS = 3_000L
        private const val MAX_SN_READ_RETRIES = 1
        private const val FIRMWARE_WAIT_TIMEOUT_MS = 1_200L
        private const val START_RECORD_AFTER_CANCEL_DELAY_MS = 500L
        /**
         * 30_000 ms is 30 seconds; the other _MS values here are milliseconds too, e.g. 1_200 is
         * 1.2 seconds.
         */
        private const val PENDING_SYNC_INTERVAL_MS = 30_000L
        private const val RECORD_STATE_FALLBACK_TIMEOUT_MS = 3_000L
        private const val IDENTITY_FAIL_TIMEOUT_MS = 2_000L
    }

    /**
     * Handshake stages; the step starts at Idle and is private to this class.
     */
    private enum class DeviceHandshakeStep { Idle, WaitingFirmware, WaitingSn, Binding, Ready, Failed }

    private var pendingTranscriptionSyncJob: Job? = null

    private val _uiState = MutableStateFlow(HomeUiState())

    /**
     * Read-only view, so collectors cannot write state; only this class updates _uiState.
     */
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Runnables posted here run on the main thread, whichever thread posts them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var connectionStartTime: Long = 0L

    private var durationCounterJob: Job? = null

    // ── BLE-specific state ──
    private var bleFileListExpected = false

    private var bleDownloadedCount = 0
    private var bleFailedCount = 0
    private var bleCurrentFileSize = 0L
    private var bleCurrentFileDuration = 0

    private var bleStagedFile: Pair<String, File>? = null

    // Keeps the device awake while BLE file transfers run
    private val bleTransferWakeLock = TransferWakeLock(application)

    private val bleDownloadCompletionTracker = BleDownloadCompletionTracker()

    /**
     * A set, so adding a name that is already present leaves one entry.
     */
    private val bleSavingFileNames: MutableSet<String> = mutableSetOf()

    private var blePendingFiles: List<AudioFile>? = null

    private var bleSyncAccountGeneration: Long? = null

    private var bleSyncOwnerUserId: Long = 0L

    private var bleSyncCancelled = false

    private var bleSyncStartJob: Job? = null

    private var handshakeDeviceMac: String? = null

    /**
     * Starts empty rather than null, so readers need no null check before the first list arrives.
     */
    private var latestRecordingFiles: List<RecordingFile> = emptyList()

    private var deviceHandshakeStep: DeviceHandshakeStep = DeviceHandshakeStep.Idle

    private var manualConnectInProgress = false

    private var deviceBindInProgress = false

    private var pendingStartRecording = false

    private var handshakeSn: String? = null

    private var handshakeCpuId: String? = null

    private var snReadRetryCount = 0

    private var snWindowExpired = false

    private var postBindCommandsSent = false

    /**
     * A val with no initializer must be assigned once during construction. Keeping one instance
     * lets Handler.removeCallbacks cancel it, since removal matches the same Runnable object.
     */
    private val firmwareTimeoutRunnable: Runnable

    private val snTimeoutRunnable: Runnable

    private val identityFailRunnable: Runnable

    private val startRecordAfterCancelRunnable: Runnable

    // ── SDK Listeners ──

    private val scanEventListener: EventListener<VMPenEventType>

    private val bleConnectListener: EventListener<VMPenEventType>

    private val electricListener: EventListener<VMPenEventType>

    private val firmwareListener: EventListener<VMPenEventType>

    private val deviceSnListener: EventListener<VMPenEventType>

    private val recordStatusListener: EventListener<VMPenEventType>

    private val newFileListener: EventListener<VMPenEventType>

    private val bleAudioFileListListener: EventListener<VMPenEventType>

    private val bleDownloadListener: EventListener<VMPenEventType>

    private val bleDeleteListener: EventListener<VMPenEventType>

    private val recordStateFallbackRunnable: Runnable

}
