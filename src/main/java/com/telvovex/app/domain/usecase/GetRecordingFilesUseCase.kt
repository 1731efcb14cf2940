/*
 * Exposes recordings from the repository: the full list as a Flow, or one recording by id.
 */
package com.telvovex.app.domain.usecase

import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.repository.IRecordingRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/**
 * 获取录音文件列表用例
 */
class GetRecordingFilesUseCase @Inject constructor(
    private val recordingRepository: IRecordingRepository
) {
    operator fun invoke(): Flow<List<RecordingFile>> {
        return recordingRepository.getAllRecordings()
    }

    fun getNewRecordings(currentTime: Long): Flow<List<RecordingFile>> {
        // 忽略 currentTime，返回所有记录
        return recordingRepository.getAllRecordings()
    }

    /**
     * Collects the repository flow to its end and returns the last file it emitted, or null if it
     * emitted none.
     */
    suspend fun getById(id: Long): RecordingFile? {
        var result: RecordingFile? = null
        recordingRepository.getRecordingById(id).collect { file ->
            result = file
        }
        return result
    }
}
