/*
 * Loads a recording row by id and starts transcription only once that row has an UPLOADED status
 * and a backend file id, uploading and re-reading it first when either is missing; the returned
 * Long comes from startManualTranscribeWithUploadedFile.
 */
package com.telvovex.app.data.repository

import android.util.Log
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.domain.repository.ITranscriptionRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
open class TranscriptionRepository @Inject constructor(
    private val recordingFilesDao: RecordingFilesDao
) : ITranscriptionRepository {

    /**
     * Starts a manual transcription. A recording that is not yet on the backend
     * is uploaded first and then reloaded before transcription starts.
     */
    suspend fun startManualTranscribeImpl(
        fileId: Long,
        recordingContext: String?,
        userHotwordTableId: Long?
    ): Long {
        Log.d("TranscriptionRepo", "开始手动转写: fileId=$fileId")

        // Only the first emission of the DAO flow is read; a missing row throws
        // IllegalStateException.
        val recording = recordingFilesDao.getRecordingById(fileId).first()
            ?: throw IllegalStateException("录音文件不存在: $fileId")

        // A row marked UPLOADED but with a null backendFileId still goes through upload.
        if (recording.uploadStatus != "UPLOADED" || recording.backendFileId == null) {
            Log.d("TranscriptionRepo", "文件未上传，开始自动上传: fileId=$fileId")
            asrProgressFlow.tryEmit(fileId to "正在安全上传文件...")

            // A false result throws before any transcription starts.
            val uploadSuccess = autoUploadRecording(fileId = fileId, forceUpload = true)
            if (!uploadSuccess) {
                throw IllegalStateException("文件同步失败，请检查网络后重试")
            }

            // Re-read because the row above still holds the pre-upload status and backend id.
            val updatedRecording = recordingFilesDao.getRecordingById(fileId).first()
                ?: throw IllegalStateException("上传后文件不存在: $fileId")

            // Both checks must now pass; a successful upload that left the row unchanged still
            // fails.
            if (updatedRecording.uploadStatus == "UPLOADED" && updatedRecording.backendFileId != null) {
                return startManualTranscribeWithUploadedFile(updatedRecording, recordingContext, userHotwordTableId)
            } else {
                throw IllegalStateException("文件上传状态异常，请重试")
            }
        }

        // Already-uploaded rows skip the upload and the re-read.
        return startManualTranscribeWithUploadedFile(recording, recordingContext, userHotwordTableId)
    }

}
