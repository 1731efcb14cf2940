/*
 * Keeps recording rows with their upload, ownership, transcription-task and summary state, plus
 * their result segments. Most state changes are conditional UPDATEs that return the number of
 * changed rows: 1 means the row was still in the expected state, and 0 means another writer
 * changed it first. Guarded writes bump version. A transcription passes through
 * captureTranscriptionModel and prepareTranscription, then through task-bound writes that match
 * both id and transcribeTaskId. resumeTaskSummary or resetFailedTranscription detach the task.
 * replaceTranscriptionResult and updateRecording read the row before writing so they can keep its
 * owner and other protected fields.
 */
package com.telvovex.app.data.local.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingFilesDao {
    /**
     * Newest first; the Flow re-emits whenever recording_files changes.
     */
    @Query("SELECT * FROM recording_files ORDER BY createdAt DESC")
    fun getAllRecordings(): Flow<List<RecordingFileEntity>>

    @Query("SELECT * FROM recording_files WHERE id = :id")
    fun getRecordingById(id: Long): Flow<RecordingFileEntity?>

    @Query("SELECT * FROM recording_files WHERE id = :id")
    suspend fun getRecordingByIdSync(id: Long): RecordingFileEntity?

    @Query("SELECT * FROM recording_files WHERE fileName = :fileName LIMIT 1")
    suspend fun getRecordingByFileName(fileName: String): RecordingFileEntity?

    @Query("SELECT * FROM recording_files WHERE backendFileId = :backendFileId LIMIT 1")
    suspend fun getRecordingByBackendFileId(backendFileId: Long): RecordingFileEntity?

    @Query("SELECT * FROM recording_files WHERE createdAt > :currentTime AND COALESCE(uploadStatus, 'LOCAL') = 'LOCAL' ORDER BY createdAt DESC")
    fun getNewRecordings(currentTime: Long): Flow<List<RecordingFileEntity>>

    /**
     * Matches the lowercase literal 'completed' only.
     */
    @Query("SELECT * FROM recording_files WHERE transcriptionStatus = 'completed' ORDER BY createdAt DESC")
    fun getTranscribedRecordings(): Flow<List<RecordingFileEntity>>

    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insertRecording(recordingFile: RecordingFileEntity): Long

    /**
     * Writes every column exactly as given, with no guard and no automatic version bump;
     * updateRecording and replaceTranscriptionResult wrap it to keep protected fields.
     */
    @Update
    suspend fun updateEntity(recordingFile: RecordingFileEntity)

    @Query(
        "UPDATE recording_files SET title = :title, updatedAt = :updatedAt, " +
            "version = version + 1 WHERE id = :id"
    )
    suspend fun updateTitle(id: Long, title: String, updatedAt: Long)

    @Query("DELETE FROM recording_files WHERE id = :id")
    suspend fun deleteRecordingById(id: Long)

    @Delete
    suspend fun deleteRecording(recordingFile: RecordingFileEntity)

    /**
     * 获取失败或中断的录音上传任务
     */
    @Query("SELECT * FROM recording_files WHERE uploadStatus = 'FAILED' ORDER BY createdAt ASC")
    suspend fun getFailedOrInterruptedUploads(): List<RecordingFileEntity>

    /**
     * IS compares NULL as equal to NULL, so passing null matches a row with no backendFileId, and
     * passing 42 matches only backendFileId 42. The call returns 0 when the row already has an
     * owner or its backend id differs.
     */
    @Query(
        "UPDATE recording_files SET ownerUserId = :owner, version = version + 1 " +
            "WHERE id = :id AND ownerUserId IS NULL AND backendFileId IS :backendFileId"
    )
    suspend fun claimVerifiedLegacyOwner(id: Long, owner: Long, backendFileId: Long?): Int

    /** 只接受尚未归属、未上传且未绑定任务的本地行。 */
    @Query(
        "UPDATE recording_files SET ownerUserId = :owner, version = version + 1 " +
            "WHERE id = :id AND ownerUserId IS NULL AND backendFileId IS NULL " +
            "AND COALESCE(uploadStatus, 'LOCAL') = 'LOCAL' AND transcribeTaskId IS NULL"
    )
    /**
     * Returns 1 when the claim succeeds and 0 when any condition fails, for example when the row
     * is already owned.
     */
    suspend fun claimLocalOwner(id: Long, owner: Long): Int

    @Query("SELECT * FROM recording_files WHERE transcribeTaskId = :taskId LIMIT 1")
    suspend fun getRecordingByTranscribeTaskId(taskId: Long): RecordingFileEntity?

    @Query(
        """
        UPDATE recording_files SET transcriptionAsrModel = :model,
        version = version + 1 WHERE id = :id AND (ownerUserId IS NULL OR ownerUserId = :owner)
        AND transcribeTaskId IS NULL
        AND uploadStatus = 'UPLOADED' AND transcriptionStatus IN ('none', 'failed')
        """
    )
    /**
     * Only an uploaded, untasked row whose transcription is none or failed takes the model; the
     * owner check also lets unowned rows through. updatedAt is not touched.
     */
    suspend fun captureTranscriptionModel(id: Long, owner: Long, model: String?): Int

    /**
     * This WHERE clause is identical to captureTranscriptionModel's, so a row that just accepted
     * the model passes here unless it changed in between.
     */
    @Query(
        """
        UPDATE recording_files SET transcribeTaskId = NULL,
        transcriptionStatus = 'none',
        transcriptionContent = NULL, transcriptionError = NULL,
        summaryStatus = 'none', summaryContent = NULL,
        summaryErrorMessage = NULL, updatedAt = :updatedAt, version = version + 1
        WHERE id = :id AND (ownerUserId IS NULL OR ownerUserId = :owner)
        AND transcribeTaskId IS NULL
        AND uploadStatus = 'UPLOADED' AND transcriptionStatus IN ('none', 'failed')
        """
    )
    /**
     * Clears earlier transcription and summary results so a retry starts empty, but keeps the ASR
     * model captureTranscriptionModel has just recorded. Unowned rows also pass the owner check.
     */
    suspend fun prepareTranscription(id: Long, owner: Long, updatedAt: Long): Int

    /**
     * Only binds a row that has never been owned or linked to a backend file; a second caller
     * racing for the same row gets 0. ownerUserId, backendFileId and the task are set together,
     * and transcription is marked processing.
     */
    @Query(
        """
        UPDATE recording_files SET ownerUserId = :owner, transcribeTaskId = :taskId,
        backendFileId = :backendFileId, updatedAt = :updatedAt,
        transcriptionStatus = 'processing', version = version + 1 WHERE id = :id AND transcribeTaskId IS NULL
        AND uploadStatus = 'UPLOADED' AND ownerUserId IS NULL AND backendFileId IS NULL
        """
    )
    suspend fun attachUnassignedTask(
        id: Long,
        taskId: Long,
        backendFileId: Long,
        owner: Long,
        updatedAt: Long
    ): Int

    /**
     * Matching on taskId makes a late update for a task that was detached or replaced change
     * nothing; ownerUserId is overwritten with the given owner.
     */
    @Query(
        """
        UPDATE recording_files SET ownerUserId = :owner, transcriptionStatus = :status,
        transcriptionError = :error, updatedAt = :updatedAt,
        version = version + 1 WHERE id = :id AND transcribeTaskId = :taskId
        """
    )
    suspend fun updateTaskTranscriptionState(
        id: Long,
        taskId: Long,
        owner: Long,
        status: String,
        error: String?,
        updatedAt: Long
    ): Int

    /**
     * NULLIF turns an empty title into NULL, so COALESCE keeps a stored title such as 'Meeting'
     * but fills in :title when the title is '' or NULL. A title made only of spaces is kept.
     */
    @Query(
        """
        UPDATE recording_files SET ownerUserId = :owner,
        title = COALESCE(NULLIF(title,''), :title),
        updatedAt = :updatedAt, version = version + 1
        WHERE id = :id AND transcribeTaskId = :taskId
        """
    )
    suspend fun fillMissingTaskTitle(
        id: Long,
        taskId: Long,
        owner: Long,
        title: String,
        updatedAt: Long
    ): Int

    /**
     * Also clears any earlier summary content and error, so a failed summary shows no stale text
     * once restarted.
     */
    @Query(
        """
        UPDATE recording_files SET ownerUserId = :owner, summaryStatus = 'processing', summaryContent = NULL,
        summaryErrorMessage = NULL, updatedAt = :updatedAt, version = version + 1
        WHERE id = :id AND transcribeTaskId = :taskId
        AND transcriptionStatus IN ('completed', 'processing')
        """
    )
    /**
     * A processing transcription is accepted too, so a summary may start before transcription
     * completes.
     */
    suspend fun beginTaskSummary(id: Long, taskId: Long, owner: Long, updatedAt: Long): Int

    /**
     * :updateTitle is bound as 1 or 0; with 0 the stored title stays even if :title is given. The
     * guard returns 0 once the summary is completed, which also protects a summary edited locally.
     */
    @Query(
        """
        UPDATE recording_files SET ownerUserId = :owner, summaryStatus = :status,
        summaryContent = :content, title = CASE WHEN :updateTitle THEN :title ELSE title END,
        updatedAt = :updatedAt, version = version + 1 WHERE id = :id AND transcribeTaskId = :taskId
        AND summaryStatus != 'completed'
        """
    )
    suspend fun updateTaskSummary(
        id: Long,
        taskId: Long,
        owner: Long,
        content: String,
        status: String,
        title: String?,
        updateTitle: Boolean,
        updatedAt: Long
    ): Int

    /**
     * Moves a summary to failed only from processing and stores a fixed error code.
     */
    @Query(
        """
        UPDATE recording_files SET ownerUserId = :owner, summaryStatus = 'failed',
        summaryErrorMessage = 'summary_task_failed', updatedAt = :updatedAt, version = version + 1
        WHERE id = :id AND transcribeTaskId = :taskId
        AND summaryStatus = 'processing'
        """
    )
    suspend fun failSummaryForTask(id: Long, taskId: Long, owner: Long, updatedAt: Long): Int

    /**
     * Unlike the other task-bound writes, this one requires ownerUserId to equal :owner exactly,
     * so an unowned row returns 0.
     */
    @Query(
        """
        UPDATE recording_files SET ownerUserId = :owner,
        transcriptionStatus = CASE transcriptionStatus
            WHEN 'processing' THEN 'none'
            WHEN 'reviewing' THEN 'none'
            WHEN 'pending_notification' THEN 'completed'
            ELSE transcriptionStatus END,
        summaryStatus = CASE WHEN summaryStatus = 'processing'
            THEN 'none' ELSE summaryStatus END,
        transcriptionError = CASE WHEN transcriptionStatus = 'failed'
            AND transcriptionError = 'badwords_task_submit_failed'
            AND summaryStatus != 'processing' THEN NULL ELSE transcriptionError END,
        transcribeTaskId = NULL,
        updatedAt = :updatedAt,
        version = version + 1
        WHERE id = :id AND transcribeTaskId = :taskId AND ownerUserId = :owner
        """
    )
    /**
     * Detaches the task and settles in-flight states: processing and reviewing fall back to none, and
     * pending_notification becomes completed. Every CASE reads the values from before this update,
     * so the badwords error is cleared only if the old summaryStatus was not processing.
     */
    suspend fun resumeTaskSummary(id: Long, taskId: Long, owner: Long, updatedAt: Long): Int

    /**
     * 只重置仍绑定该任务且转录已失败的行。
     */
    @Query(
        """
        UPDATE recording_files SET ownerUserId = :owner,
        transcribeTaskId = NULL, transcriptionStatus = 'failed',
        transcriptionContent = NULL, transcriptionError = NULL,
        summaryStatus = 'none', summaryContent = NULL,
        summaryErrorMessage = NULL, updatedAt = :updatedAt, version = version + 1
        WHERE id = :id AND transcribeTaskId = :taskId
        AND transcriptionStatus = 'failed'
        AND summaryStatus IN ('none', 'failed')
        """
    )
    /**
     * Detaches the task but keeps transcriptionStatus 'failed', so with uploadStatus UPLOADED the row
     * again passes prepareTranscription's guard.
     */
    suspend fun resetFailedTranscription(id: Long, taskId: Long, owner: Long, updatedAt: Long): Int

    /**
     * Has no task or owner check and returns nothing, so a caller cannot learn whether the guard
     * matched.
     */
    @Query(
        """
        UPDATE recording_files SET summaryStatus = 'processing', summaryContent = NULL,
        summaryErrorMessage = NULL, updatedAt = :updatedAt, version = version + 1
        WHERE id = :id AND transcriptionStatus = 'completed'
        AND summaryStatus IN ('none', 'failed')
        """
    )
    suspend fun beginSummaryGeneration(id: Long, updatedAt: Long)

    /**
     * Accepts a summary still at 'none' as well as 'processing', so a backend result can land
     * without beginSummaryGeneration having run; a failed or completed summary is left alone.
     */
    @Query(
        """
        UPDATE recording_files SET summaryStatus = :status, summaryContent = :content,
        title = CASE WHEN :updateTitle THEN :title ELSE title END,
        updatedAt = :updatedAt, version = version + 1
        WHERE id = :id AND transcriptionStatus = 'completed'
        AND summaryStatus IN ('none', 'processing')
        """
    )
    suspend fun updateBackendSummary(
        id: Long,
        content: String,
        status: String,
        title: String?,
        updateTitle: Boolean,
        updatedAt: Long
    )

    /**
     * Only overwrites an already completed summary, and sets summaryEditedLocally, which
     * updateRecording later honours.
     */
    @Query(
        "UPDATE recording_files SET summaryContent = :content, " +
            "summaryStatus = 'completed', summaryEditedLocally = 1, updatedAt = :updatedAt, " +
            "version = version + 1 " +
            "WHERE id = :id AND transcriptionStatus = 'completed' " +
            "AND summaryStatus = 'completed'"
    )
    suspend fun updateLocalSummary(id: Long, content: String, updatedAt: Long)

    /**
     * Selects rows matching most of attachUnassignedTask's guard: uploaded, unowned, no backend
     * file and transcription still none.
     */
    @Query("SELECT * FROM recording_files WHERE uploadStatus = 'UPLOADED' AND ownerUserId IS NULL AND backendFileId IS NULL AND transcriptionStatus = 'none'")
    suspend fun getPendingTranscriptions(): List<RecordingFileEntity>

    /**
     * 删除文件的所有分段
     */
    @Query("DELETE FROM transcription_segments WHERE fileId = :fileId")
    suspend fun deleteResultSegments(fileId: Long)

    /**
     * 保存转录分段
     */
    @Insert
    suspend fun insertResultSegments(segments: List<TranscriptionSegmentEntity>)

    /**
     * 当前行的归属与任务仍与 expected 一致时，替换分段并写入转录结果；
     * 已完成的行不再改写。
     */
    @Transaction
    suspend fun replaceTranscriptionResult(
        expected: RecordingFileEntity,
        entity: RecordingFileEntity,
        segments: List<TranscriptionSegmentEntity>
    ): Boolean {
        // A deleted row yields false and nothing is written.
        val current = getRecordingByIdSync(expected.id) ?: return false
        // The owner or task changed since the caller read expected, so the result belongs to a
        // stale state and is dropped.
        if (current.ownerUserId != expected.ownerUserId ||
            current.transcribeTaskId != expected.transcribeTaskId
        ) return false
        // Returns true without writing, so a repeated delivery of the same result leaves the
        // completed row and its segments unchanged.
        if (current.transcriptionStatus.equals("completed", ignoreCase = true)) return true

        // These checks throw IllegalArgumentException before any write, so a mismatched entity or
        // segment list changes nothing.
        require(entity.id == expected.id)
        require(segments.all { it.fileId == expected.id })

        // Old segments are deleted first so the new list replaces them rather than being appended;
        // an empty list leaves the file with no segments.
        deleteResultSegments(expected.id)
        if (segments.isNotEmpty()) insertResultSegments(segments)
        // The copy starts from the current row, so owner, upload and summary fields stay as
        // stored; a non-blank stored title wins over entity.title, and version is incremented from
        // the current value.
        updateEntity(
            current.copy(
                title = current.title?.takeIf { it.isNotBlank() } ?: entity.title,
                duration = entity.duration,
                transcriptionStatus = entity.transcriptionStatus,
                transcriptionContent = entity.transcriptionContent,
                updatedAt = entity.updatedAt,
                transcribeTaskId = entity.transcribeTaskId,
                transcriptionError = null,
                version = current.version + 1
            )
        )
        return true
    }

    /**
     * 整行更新时保留当前行的归属、已记录的 ASR 模型名以及本地编辑过的摘要。
     */
    suspend fun updateRecording(recordingFile: RecordingFileEntity) {
        // A missing row is silently skipped.
        val current = getRecordingByIdSync(recordingFile.id) ?: return
        // A locally edited summary survives a whole-row write coming from elsewhere, and the flag
        // stays set.
        val protected = if (current.summaryEditedLocally) {
            recordingFile.copy(
                summaryStatus = current.summaryStatus,
                summaryContent = current.summaryContent,
                summaryEditedLocally = true
            )
        } else recordingFile
        // The owner always comes from the stored row, so this path cannot change ownership;
        // version is written as the caller supplied it.
        updateEntity(
            protected.copy(
                ownerUserId = current.ownerUserId,
                // 已记录的 ASR 模型名优先于传入值。
                transcriptionAsrModel = current.transcriptionAsrModel
                    ?: protected.transcriptionAsrModel
            )
        )
    }
}
