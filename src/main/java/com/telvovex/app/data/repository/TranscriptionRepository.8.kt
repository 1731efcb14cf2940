/*
 * Builds backend transcription-task requests from a local audio file plus recording metadata, and
 * exposes stored transcript segments as domain models. The public builder fills ASR language,
 * summary template id and summary model from the repository's own getters, then delegates to a
 * private builder. The private builder reads the file's name and size, looks up the device serial
 * through DeviceInfoDao, resolves the audio format and normalizes the language code. A test entry
 * point calls the same private builder with fixed values, and segment reads stream from
 * TranscriptionSegmentsDao as a mapped Flow.
 */
package com.telvovex.app.data.repository

import com.google.gson.Gson
import com.telvovex.app.data.backend.BackendCreateTaskRequest
import com.telvovex.app.data.local.db.dao.DeviceInfoDao
import com.telvovex.app.data.local.db.dao.TranscriptionSegmentsDao
import com.telvovex.app.domain.model.TranscriptionSegment
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
open class TranscriptionRepository @Inject constructor(
    private val transcriptionSegmentsDao: TranscriptionSegmentsDao,
    private val deviceInfoDao: DeviceInfoDao,
) : ITranscriptionRepository {

    /**
     * Callers supply only per-recording data; language, summary template and summary model are
     * looked up on every call, so each request reflects the current settings.
     */
    open suspend fun buildCreateTaskRequest(
        clientRequestId: String,
        backendFileId: Long,
        sha256: String,
        localFile: File,
        durationSeconds: Int?,
        audioFormat: String?,
        asrModelId: String?,
        contextPayloadJson: String?,
        userHotwordTableId: Long?,
    ): BackendCreateTaskRequest {
        return buildCreateTaskRequest(
            clientRequestId = clientRequestId,
            backendFileId = backendFileId,
            sha256 = sha256,
            localFile = localFile,
            durationSeconds = durationSeconds,
            audioFormat = audioFormat,
            contextPayloadJson = contextPayloadJson,
            asrLanguage = getAsrLanguage(),
            asrModelId = asrModelId,
            userHotwordTableId = userHotwordTableId,
            summaryTemplateId = resolveSummaryTemplateIdForBackend(),
            summaryModelName = getSummaryModel(),
        )
    }

    /**
     * Every enable flag and includeJobResult are always true here, while hotwordTableId and
     * asrProvider are always null. Only the user hotword table id travels through from the caller.
     */
    private suspend fun buildCreateTaskRequest(
        clientRequestId: String,
        backendFileId: Long,
        sha256: String,
        localFile: File,
        durationSeconds: Int?,
        audioFormat: String?,
        contextPayloadJson: String?,
        asrLanguage: String,
        asrModelId: String?,
        userHotwordTableId: Long?,
        summaryTemplateId: Long?,
        summaryModelName: String?,
    ): BackendCreateTaskRequest {
        // A context payload that is null, empty or only whitespace becomes null; otherwise its
        // surrounding whitespace is trimmed before sending.
        val safeContextPayload = contextPayloadJson?.trim()?.takeIf { it.isNotBlank() }
        val originalFileName = localFile.name
        // java.io.File.length returns 0 for a file that does not exist rather than throwing.
        val originalFileSize = localFile.length()
        // A missing device row, a null serial and a blank serial all yield null.
        val deviceSn = deviceInfoDao.getDeviceInfoSync()?.deviceSn?.takeIf { it.isNotBlank() }
        val format = resolveAudioFormat(
            recordingAudioFormat = audioFormat,
            localFile = localFile,
        )
        // For example, "zh" becomes "zh-CN", "  " becomes "auto", and an unlisted code such as "
        // pt " is sent trimmed as "pt".
        val normalizedLanguage = normalizeBackendLanguage(asrLanguage)
        return BackendCreateTaskRequest(
            clientRequestId = clientRequestId,
            backendFileId = backendFileId,
            fileSha256 = sha256,
            originalFileName = originalFileName,
            originalFileSize = originalFileSize,
            durationSeconds = durationSeconds,
            deviceSn = deviceSn,
            audioFormat = format,
            asrLanguage = normalizedLanguage,
            hotwordTableId = null,
            userHotwordTableId = userHotwordTableId,
            asrProvider = null,
            asrModelId = asrModelId,
            contextPayloadJson = safeContextPayload,
            enableSummary = true,
            enableSrt = true,
            enableHtmlSwitch = true,
            enableEmail = true,
            enableTranscriptAnalysis = true,
            enableSpeakerDiarization = true,
            summaryTemplateId = summaryTemplateId,
            summaryModelName = summaryModelName,
            includeJobResult = true,
        )
    }

    /**
     * Uses fixed values for the request id, language and model names, with a null summary template
     * and a null audio format, so the format always comes from the file extension.
     */
    internal suspend fun buildCreateTaskRequestForTest(
        backendFileId: Long,
        sha256: String,
        localFile: File,
        duration: Int?,
        recordingContext: String?,
        userHotwordTableId: Long? = null,
    ): BackendCreateTaskRequest {
        return buildCreateTaskRequest(
            clientRequestId = "test-request-id",
            backendFileId = backendFileId,
            sha256 = sha256,
            localFile = localFile,
            durationSeconds = duration,
            audioFormat = null,
            contextPayloadJson = recordingContext,
            asrLanguage = "zh",
            asrModelId = "test-model",
            userHotwordTableId = userHotwordTableId,
            summaryTemplateId = null,
            summaryModelName = "test-summary-model",
        )
    }

    // Maps short language codes to the locale tags the backend expects; blank means auto-detect.
    private fun normalizeBackendLanguage(language: String): String = when (language.trim()) {
        "zh" -> "zh-CN"
        "en" -> "en-US"
        "ko" -> "ko-KR"
        "ja" -> "ja-JP"
        "es" -> "es-ES"
        "fr" -> "fr-FR"
        "de" -> "de-DE"
        "ru" -> "ru-RU"
        "th" -> "th-TH"
        "" -> "auto"
        else -> language.trim()
    }

    private fun resolveAudioFormat(
        recordingAudioFormat: String?,
        localFile: File,
    ): String? {
        // An explicit format wins after trimming and lowercasing; the return inside let exits the
        // function, so " MP3 " gives "mp3".
        recordingAudioFormat
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        // Fallback example: a null format with "rec.WAV" gives "wav"; a file name without an
        // extension gives null.
        return localFile.extension.lowercase().takeIf { it.isNotBlank() }
    }

    private suspend fun buildLegacyHotwordContext(vocabularyId: String): String? {
        // Example: words [" a ", "", "b"] produce {"hotwords":[{"word":"a"},{"word":"b"}]}.
        val words = getVocabularyWords(vocabularyId)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // When no usable word remains, the result is null, so an empty hotwords list is never
        // produced.
        if (words.isEmpty()) return null
        val payload = mapOf(
            "hotwords" to words.map { word -> mapOf("word" to word) },
        )
        return gson.toJson(payload)
    }

    /**
     * The DAO flow is remapped on every emission, so collectors get a fresh domain list each time
     * the stored segments change.
     */
    override fun getSegmentsForFile(fileId: Long): Flow<List<TranscriptionSegment>> {
        return transcriptionSegmentsDao.getSegmentsByFileId(fileId)
            .map { entities -> entities.map { ModelMappers.toSegment(it) } }
    }

    companion object {
        /**
         * A single Gson instance is shared by all repository instances for JSON encoding.
         */
        private val gson = Gson()
    }
}
