/*
 * Declares storage for recording files: a Flow of all recordings and a Flow of one by id for
 * observing changes, plus suspend calls to insert, delete, update and look up by file name.
 */
package com.telvovex.app.domain.repository

import com.telvovex.app.domain.model.RecordingFile
import kotlinx.coroutines.flow.Flow

/**
 * 录音仓库接口
 */
interface IRecordingRepository {
    fun getAllRecordings(): Flow<List<RecordingFile>>
    suspend fun insertRecording(recordingFile: RecordingFile): Long
    suspend fun deleteRecording(recordingFile: RecordingFile)
    suspend fun updateRecording(recordingFile: RecordingFile)
    suspend fun updateTitle(id: Long, title: String)
    suspend fun updateSummary(id: Long, content: String)
    fun getRecordingById(id: Long): Flow<RecordingFile?>
    /**
     * Returns null when no recording has that file name.
     */
    suspend fun findRecordingByFileName(fileName: String): RecordingFile?
}
