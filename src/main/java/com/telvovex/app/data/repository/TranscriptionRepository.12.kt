/*
 * Keeps the transcription segments and summary fields of recording rows in step with backend tasks
 * and local edits. applySummaryState maps a backend task's summary status, content and title onto
 * the recording row, guarded by the shared summaryEpochs and activeSummaryGenerations state.
 * Segment edits and speaker renames reread every segment of the file and pass the rebuilt
 * "[speaker] content" text to markAsTranscribed. Transcription results are turned into segment
 * entities and written, together with the updated recording, in a single
 * replaceTranscriptionResult call.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendAccountContext
import com.telvovex.app.data.backend.BackendTaskParser
import com.telvovex.app.data.backend.BackendTaskResponse
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.dao.TranscriptionSegmentsDao
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity
import com.telvovex.app.data.network.TranscribeResult
import com.telvovex.app.domain.model.TranscriptionSegment
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.first

@Singleton
open class TranscriptionRepository @Inject constructor(
    private val transcriptionSegmentsDao: TranscriptionSegmentsDao,
    private val recordingFilesDao: RecordingFilesDao
) : ITranscriptionRepository {

    /**
     * Per-file summary epoch; a file with no entry is read as epoch 0.
     */
    private val summaryEpochs = ConcurrentHashMap<Long, Long>()
    /**
     * Ids of files whose summary is being generated locally; while a file is listed, backend
     * updates are dropped unless allowActiveGeneration is set.
     */
    private val activeSummaryGenerations: ConcurrentHashMap.KeySetView<Long, Boolean> =
        ConcurrentHashMap.newKeySet()

    private suspend fun applySummaryState(
        fileId: Long,
        task: BackendTaskResponse,
        updateTitle: Boolean,
        allowActiveGeneration: Boolean,
        expectedSummaryEpoch: Long?
    ) {
        // Skip while a summary is generated locally or when the summary epoch has moved on
        if (!allowActiveGeneration) {
            if (activeSummaryGenerations.contains(fileId)) return
            val currentEpoch = summaryEpochs[fileId] ?: 0L
            // A null expected epoch skips this check; for example, an expected epoch of 3 against
            // a current epoch of 4 marks the response as stale and it is discarded.
            if (expectedSummaryEpoch != null && expectedSummaryEpoch != currentEpoch) return
        }
        val current = recordingFilesDao.getRecordingById(fileId).first() ?: return
        // Only the task the row currently points to may write to it, so responses from an older
        // task are ignored.
        if (current.transcribeTaskId != task.id) return
        val completed = task.summaryStatus == 2
        // Codes 2, 3 and 1 map directly; 0 means "processing" unless autoSummary is explicitly
        // false, and an unknown code keeps "processing" only if the row already had it, otherwise
        // "none".
        val taskSummaryStatus = when (task.summaryStatus) {
            2 -> "completed"
            3 -> "failed"
            1 -> "processing"
            0 -> if ((task.autoSummary ?: true) != false) "processing" else "none"
            else -> current.summaryStatus
                ?.takeIf { it.equals("processing", ignoreCase = true) }
                ?: "none"
        }
        // The summary is parsed only when it is completed and non-blank; a parse failure gives
        // null, so the content below falls back to the raw summary text.
        val parsedSummary = task.summaryResult
            ?.takeIf { task.summaryStatus == 2 && it.isNotBlank() }
            ?.let { runCatching { BackendTaskParser.parseSummaryResult(it) }.getOrNull() }
        val taskSummaryTitle = task.summaryResult
            ?.takeIf { task.summaryStatus == 2 && it.isNotBlank() }
            ?.let { BackendTaskParser.extractTitle(it) }
        val taskSummaryContent = task.summaryResult
            ?.takeIf { task.summaryStatus == 2 && it.isNotBlank() }
            ?.let { parsedSummary?.content ?: it }
            ?: current.summaryContent
        // Title candidates are passed in preference order, from the task's own title fields down
        // to titles taken from the summary text.
        val taskRemoteTitle = firstNonBlank(
            task.title,
            task.summaryTitle,
            task.recordingTitle,
            task.fileTitle,
            parsedSummary?.title,
            taskSummaryTitle
        )
        // The account id must be present in the coroutine context; without BackendAccountContext
        // this throws NullPointerException.
        val userId = coroutineContext[BackendAccountContext.Key]!!.userId
        // A missing title is filled before the local-edit check, so rows with locally edited
        // summaries still get a title.
        if (task.summaryStatus == 2 && !taskRemoteTitle.isNullOrBlank() && current.title.isNullOrBlank()) {
            recordingFilesDao.fillMissingTaskTitle(
                fileId,
                task.id,
                userId,
                taskRemoteTitle,
                System.currentTimeMillis()
            )
        }
        if (current.summaryEditedLocally) return
        // A completed summary that has content is never overwritten by a later backend response.
        if (current.summaryStatus.equals("completed", ignoreCase = true) && !current.summaryContent.isNullOrBlank()) {
            return
        }
        val summaryJustCompleted = completed && !current.summaryStatus.equals("completed", ignoreCase = true)
        // Example: the row's title is blank, updateTitle is false, the row was "processing" and
        // the task reports 2, so summaryJustCompleted is true and the remote title is used.
        val shouldUseRemoteTitle = current.title.isNullOrBlank() && (updateTitle || summaryJustCompleted)
        val nextTitle = taskRemoteTitle ?: current.title
        recordingFilesDao.updateTaskSummary(
            fileId,
            task.id,
            userId,
            taskSummaryContent,
            taskSummaryStatus,
            nextTitle,
            shouldUseRemoteTitle,
            System.currentTimeMillis()
        )
    }

    override suspend fun updateSegment(segment: TranscriptionSegment) {
        transcriptionSegmentsDao.updateSegment(
            TranscriptionSegmentEntity(
                id = segment.id,
                fileId = segment.fileId,
                speaker = segment.speaker,
                startTime = segment.startTime,
                endTime = segment.endTime,
                content = segment.content,
                emotion = segment.emotion
            )
        )

        // Rereads every segment after the update so the combined text reflects the edit, one
        // "[speaker] content" line per segment.
        val allSegments = transcriptionSegmentsDao.getSegmentsByFileIdSync(segment.fileId)
        val fullContent = allSegments.joinToString("\n") {
            "[${it.speaker}] ${it.content}"
        }
        markAsTranscribed(segment.fileId, fullContent, duration = 0)
    }

    override suspend fun batchUpdateSpeaker(fileId: Long, oldSpeaker: String, newSpeaker: String) {
        // Speakers are matched by exact string, and each matching segment is updated with its own
        // DAO call.
        val segments = transcriptionSegmentsDao.getSegmentsByFileIdSync(fileId)
        segments.forEach { segment ->
            if (segment.speaker == oldSpeaker) {
                transcriptionSegmentsDao.updateSegment(
                    segment.copy(speaker = newSpeaker)
                )
            }
        }
        val updatedSegments = transcriptionSegmentsDao.getSegmentsByFileIdSync(fileId)
        val fullContent = updatedSegments.joinToString("\n") {
            "[${it.speaker}] ${it.content}"
        }
        markAsTranscribed(fileId, fullContent, duration = 0)
    }

    /**
     * Strips the speaker prefixes and numbers from one: "SPEAKER_0" becomes "发言者1" and "spk_2"
     * becomes "发言者3"; a non-numeric remainder returns the input unchanged and a blank input
     * returns "".
     */
    fun formatSpeaker(rawSpeaker: String): String {
        if (rawSpeaker.isBlank()) return ""
        return try {
            val cleanId = rawSpeaker
                .replace("SPEAKER_", "", ignoreCase = true)
                .replace("speaker_", "", ignoreCase = true)
                .replace("spk_", "", ignoreCase = true)
                .replace("CHANNEL_", "", ignoreCase = true)
                .trim()
            val index = cleanId.toIntOrNull()
            if (index != null) "发言者${index + 1}" else rawSpeaker
        } catch (_: Exception) {
            rawSpeaker
        }
    }

    private suspend fun saveTranscriptionResult(
        fileId: Long,
        result: TranscribeResult,
        recording: RecordingFileEntity
    ) {
        // Keeps the recording's existing task id.
        saveTranscriptionResultWithTaskId(fileId, result, recording, clearTaskId = false)
    }

    private suspend fun saveTranscriptionResultWithTaskId(
        fileId: Long,
        result: TranscribeResult,
        recording: RecordingFileEntity,
        clearTaskId: Boolean,
        title: String? = null
    ): Boolean {
        // Integer division truncates, so a beginTime of 1500 ms is stored as second 1.
        val segments = if (result.details.isNotEmpty()) {
            // Detail timestamps are in milliseconds, segments store seconds
            result.details.map { detail ->
                TranscriptionSegmentEntity(
                    id = 0L,
                    fileId = fileId,
                    speaker = formatSpeaker(detail.speaker),
                    startTime = (detail.beginTime / 1000).toInt(),
                    endTime = (detail.endTime / 1000).toInt(),
                    content = detail.text,
                    emotion = detail.emotion
                )
            }
        } else if (result.text.isNotBlank()) {
            // With no details but non-blank text, one segment covers the whole recording,
            // attributed to the first speaker.
            listOf(
                TranscriptionSegmentEntity(
                    id = 0L,
                    fileId = fileId,
                    speaker = "发言者1",
                    startTime = 0,
                    endTime = recording.duration * 1000 / 1000,
                    content = result.text.trim()
                )
            )
        } else {
            emptyList()
        }

        val newTitle = title ?: recording.title
        // Duration is replaced only when the result reports a positive value, and the task id is
        // cleared only when clearTaskId is true.
        val updated = recording.copy(
            title = newTitle,
            transcribeStatus = "completed",
            transcribeContent = result.detailedText,
            duration = if (result.duration > 0) result.duration else recording.duration,
            transcribeTaskId = if (clearTaskId) null else recording.transcribeTaskId,
            updatedAt = System.currentTimeMillis()
        )
        // The recording row and the new segments are written together, and the DAO's Boolean
        // result is returned to the caller.
        return recordingFilesDao.replaceTranscriptionResult(recording, updated, segments)
    }

    companion object
}
