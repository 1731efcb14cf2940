/*
 * A facade that forwards each ITranscriptionRepository member to a same-named *Impl function: a
 * repeat of the members TranscriptionRepository.kt implements directly (the *Impl functions exist
 * nowhere). It stays out of the build; the rest of this piece (model and language options,
 * template names, segment mapping, prepareTranscription and syncBackendTranscribeTask) is in
 * TranscriptionRepository.kt.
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
