/*
 * Inserts a demo recording once, tracked by a stored preference flag, and returns the outcome as a
 * Result holding a recording id. A mutex makes calls on this singleton run one after another. The
 * flag check runs first, then a lookup by file name, and either one ends early when the demo
 * already exists. Otherwise the data source builds the file, the repository inserts it and the
 * flag is set. Other exceptions become Result.failure, but cancellation is rethrown.
 */
package com.telvovex.app.domain.usecase

import android.util.Log
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.domain.repository.IDemoRecordingDataSource
import com.telvovex.app.domain.repository.IRecordingRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 插入演示录音数据用例。
 */
@Singleton
class SeedDemoRecordingUseCase @Inject constructor(
    private val recordingRepository: IRecordingRepository,
    private val demoRecordingDataSource: IDemoRecordingDataSource,
    private val devicePreferences: DevicePreferences
) {
    /**
     * Held around the whole check-and-insert so that two concurrent calls cannot both pass the
     * checks and insert twice.
     */
    private val seedMutex = Mutex()

    suspend operator fun invoke(): Result<Long> {
        return try {
            seedMutex.withLock {
                Log.d(TAG, "开始检查是否需要插入演示录音")
                // 已插入则跳过，避免重复显示演示数据。
                if (devicePreferences.demoRecordingSeeded.first()) {
                    Log.d(TAG, "演示录音已经插入过，跳过")
                    // A result of 0 means nothing was inserted on this call, and returning from
                    // inside withLock still releases the lock.
                    return Result.success(0L)
                }

                // 以 fileName 作为幂等主键：已存在则标记并结束，防止重复创建。
                val existing = recordingRepository.findRecordingByFileName("demo_recording.wav")
                if (existing != null) {
                    Log.d(TAG, "已存在同名录音，跳过: id=${existing.id}")
                    devicePreferences.markDemoRecordingSeededIfNeeded()
                    return Result.success(existing.id)
                }

                Log.d(TAG, "创建演示录音文件...")
                val demoFile = demoRecordingDataSource.createDemoRecording() ?: error("演示录音创建失败")
                Log.d(TAG, "演示录音已创建: filePath=${demoFile.filePath}, size=${demoFile.fileSize}")
                val insertedId = recordingRepository.insertRecording(demoFile)
                // An id of 0 or below, such as -1, counts as a failed insert. The thrown error
                // becomes Result.failure in the catch below.
                if (insertedId <= 0) {
                    error("插入演示录音失败，insertedId=$insertedId")
                }
                Log.d(TAG, "演示录音插入成功: id=$insertedId")
                devicePreferences.markDemoRecordingSeededIfNeeded()
                Result.success(insertedId)
            }
        } catch (cause: CancellationException) {
            // 协程取消必须向上透传，不能当普通业务错误吞掉。
            throw cause
        } catch (cause: Exception) {
            Log.e(TAG, "插入演示录音失败: ${cause.message}", cause)
            Result.failure(cause)
        }
    }

    companion object {
        private const val TAG = "SeedDemoRecording"
    }
}
