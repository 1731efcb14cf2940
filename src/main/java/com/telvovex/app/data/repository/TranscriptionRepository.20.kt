/*
 * Implements ITranscriptionRepository by forwarding almost every operation to a same-named Impl
 * function and returning its result unchanged. The only logic in the class body builds the model
 * and language choice lists, trims and previews strings, maps segment entities to domain segments
 * and turns summary template ids into raw names. getModelOptions is the one call that waits on
 * something itself: a bounded availability check that decides which models are offered.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendCreateTaskRequest
import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity
import com.telvovex.app.data.network.AsrConfig
import com.telvovex.app.data.network.HotWordVocabulary
import com.telvovex.app.domain.model.TranscriptionSegment
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.withTimeoutOrNull

/**
 * javax.inject Singleton gives one shared instance per injector scope, so nothing in this class is
 * created per call.
 */
@Singleton
open class TranscriptionRepository : ITranscriptionRepository {

    companion object {
        /**
         * Template id that getTemplateRawName maps to "comprehensive_meeting"; ids 1 to 3 appear
         * only as literals there.
         */
        private const val SUMMARY_TEMPLATE_COMPREHENSIVE_MEETING = 4L
    }

    override suspend fun getModelOptions(): List<ModelOption> {
        // The company model is only offered when its availability check answers within 3 s.
        val companyAvailable = try {
            // withTimeoutOrNull gives null after 3000 ms instead of throwing, and the elvis turns
            // that null into false.
            withTimeoutOrNull(3000L) {
                companyAvailable()
            } ?: false
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is not swallowed as a plain
            // "unavailable" result by the Exception branch below.
            throw e
        } catch (e: Exception) {
            // Any other failure of companyAvailable() counts as unavailable, so the option list is
            // still returned.
            false
        }

        // Only the code, name and description of each configured option are copied into
        // ModelOption, in the order AsrConfig returns them.
        return AsrConfig.modelOptions(companyAvailable).map {
            ModelOption(it.code, it.name, it.description)
        }
    }

    override fun getLanguageOptions(): List<LanguageOption> {
        return AsrConfig.SUPPORTED_LANGUAGES.map {
            LanguageOption(it.code, it.name, it.description)
        }
    }

    /**
     * Trims each candidate and returns the first that is still non-blank, already trimmed. For
     * example, (null, "  ", " a ") gives "a". Returns null when every value is null or blank, or
     * when no values are passed.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        values.forEach { raw ->
            val value = raw?.trim()
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    /**
     * Null or blank input gives "". Line breaks become spaces so the preview stays on one log
     * line. Text longer than maxLength is cut and gets the "...(truncated)" marker, so a
     * 1500-character string becomes its first 1000 characters plus the marker.
     */
    private fun String?.previewForLog(maxLength: Int = 1000): String {
        if (this == null || this.isBlank()) return ""
        val compact = this.replace('\n', ' ').replace('\r', ' ')
        return if (compact.length > maxLength) compact.take(maxLength) + "...(truncated)" else compact
    }

    /**
     * A field-for-field copy with no conversion; the id and fileId are passed through as they are.
     */
    private fun TranscriptionSegmentEntity.toDomain(): TranscriptionSegment = TranscriptionSegment(
        id = id,
        fileId = fileId,
        speaker = speaker,
        startTime = startTime,
        endTime = endTime,
        content = content,
        emotion = emotion
    )

    /**
     * Unknown ids fall back to "meeting", the same as id 1, so for example 9L maps to "meeting"
     * rather than failing.
     */
    private fun getTemplateRawName(templateId: Long): String = when (templateId) {
        1L -> "meeting"
        2L -> "interview"
        3L -> "discussion"
        SUMMARY_TEMPLATE_COMPREHENSIVE_MEETING -> "comprehensive_meeting"
        else -> "meeting"
    }

    override suspend fun prepareTranscription(fileId: Long, selectedAsrModel: String): Long =
        prepareTranscriptionImpl(fileId, selectedAsrModel)

    override suspend fun startManualTranscribe(
        fileId: Long,
        recordingContext: String,
        userHotwordTableId: Long?,
        selectedAsrModel: String
    ): Long = startManualTranscribeImpl(fileId, recordingContext, userHotwordTableId, selectedAsrModel)

    override suspend fun transcribe(fileId: Long, recordingContext: String, userHotwordTableId: Long?) =
        transcribeImpl(fileId, recordingContext, userHotwordTableId)

    override suspend fun summarize(fileId: Long) = summarizeImpl(fileId)

    /**
     * Because it is protected and open, a subclass can replace how the backend create-task request
     * is built while every other call keeps the default path.
     */
    protected open suspend fun buildCreateTaskRequest(
        clientRequestId: String,
        backendFileId: Long,
        sha256: String,
        localFile: File,
        duration: Int?,
        recordingAudioFormat: String,
        asrModel: String,
        recordingContext: String,
        userHotwordTableId: Long?
    ): BackendCreateTaskRequest = buildCreateTaskRequestImpl(
        clientRequestId,
        backendFileId,
        sha256,
        localFile,
        duration,
        recordingAudioFormat,
        asrModel,
        recordingContext,
        userHotwordTableId
    )

    override suspend fun syncBackendTranscribeTask(taskId: Long): Long = syncBackendTranscribeTaskImpl(taskId)

    override suspend fun syncBackendSummaryTask(taskId: Long): Long = syncBackendSummaryTaskImpl(taskId)

    override suspend fun syncPendingTranscriptions() = syncPendingTranscriptionsImpl()

    override suspend fun retryFailedUploads() = retryFailedUploadsImpl()

    override suspend fun updateSegment(segment: TranscriptionSegment) = updateSegmentImpl(segment)

    override suspend fun batchUpdateSpeaker(fileId: Long, oldSpeaker: String, newSpeaker: String) =
        batchUpdateSpeakerImpl(fileId, oldSpeaker, newSpeaker)

    override suspend fun updateTranscriptionStatus(fileId: Long, status: TranscriptionStatus) =
        updateTranscriptionStatusImpl(fileId, status)

    override suspend fun getAsrModel(): String = getAsrModelImpl()
    override suspend fun setAsrModel(model: String) = setAsrModelImpl(model)

    override suspend fun getAsrLanguage(): String = getAsrLanguageImpl()
    override suspend fun setAsrLanguage(language: String) = setAsrLanguageImpl(language)

    override suspend fun getSpeakerCount(): String = getSpeakerCountImpl()
    override suspend fun setSpeakerCount(count: String) = setSpeakerCountImpl(count)

    override suspend fun getSummaryModel(): String = getSummaryModelImpl()
    override suspend fun setSummaryModel(model: String) = setSummaryModelImpl(model)

    override suspend fun setSummarizeTemplate(templateId: String) = setSummarizeTemplateImpl(templateId)

    override suspend fun getSummarizeTemplateOptions(): List<ModelOption> = getSummarizeTemplateOptionsImpl()

    override suspend fun getCurrentTemplateId(): String = getCurrentTemplateIdImpl()

    override suspend fun getHotWordVocabularyId(): String = getHotWordVocabularyIdImpl()

    override suspend fun setHotWordVocabulary(vocabularyId: String) = setHotWordVocabularyImpl(vocabularyId)

    override suspend fun createHotWordVocabulary(name: String, words: List<String>): String =
        createHotWordVocabularyImpl(name, words)

    override suspend fun listHotWordVocabulary(): List<HotWordVocabulary> = listHotWordVocabularyImpl()

    override suspend fun deleteHotWordVocabulary(vocabularyId: String) = deleteHotWordVocabularyImpl(vocabularyId)

}
