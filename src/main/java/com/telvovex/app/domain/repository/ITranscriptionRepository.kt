/*
 * Declares the transcription contract: local segments exposed as a Flow and edited through suspend
 * updates. It covers option lists for models, templates, languages and speaker counts, each with a
 * getter and setter for the current choice. Suspend calls prepare, start, run and summarize a
 * transcription and sync backend tasks by id. It also manages hot-word vocabularies, file status
 * and the pending-upload queue. The model and template option lists suspend, while the language,
 * speaker-count and summary-model lists return directly.
 */
package com.telvovex.app.domain.repository

import com.telvovex.app.data.network.HotWordVocabulary
import com.telvovex.app.data.network.SpeakerCountOption
import com.telvovex.app.data.repository.LanguageOption
import com.telvovex.app.data.repository.ModelOption
import com.telvovex.app.domain.model.TranscriptionSegment
import com.telvovex.app.domain.model.TranscriptionStatus
import kotlinx.coroutines.flow.Flow

/**
 * 转写 Repository 接口：本地数据 Flow + 网络请求挂起结果
 */
interface ITranscriptionRepository {
    /** 模型选项列表 */
    suspend fun getModelOptions(): List<ModelOption>
    /** 准备转写 */
    suspend fun prepareTranscription(fileId: Long, selectedAsrModel: String? = null): Long
    /** 启动转写任务 */
    suspend fun startManualTranscribe(
        fileId: Long,
        recordingContext: String? = null,
        userHotwordTableId: Long? = null,
        selectedAsrModel: String? = null
    ): Long
    /**
     * Observes every segment whose fileId matches, each carrying a speaker label, an Int start and
     * end time, and its text.
     */
    fun getSegmentsForFile(fileId: Long): Flow<List<TranscriptionSegment>>
    suspend fun updateSegment(segment: TranscriptionSegment)
    /**
     * Replaces one speaker label with another across all of a file's segments in one call, rather
     * than saving each segment through updateSegment.
     */
    suspend fun batchUpdateSpeaker(fileId: Long, oldSpeaker: String, newSpeaker: String)
    /** 执行转写 */
    suspend fun transcribe(fileId: Long, recordingContext: String? = null, userHotwordTableId: Long? = null)
    /** 生成摘要 */
    suspend fun summarize(fileId: Long)
    /** 语言选项列表 */
    fun getLanguageOptions(): List<LanguageOption>
    /** 说话人人数选项列表 */
    fun getSpeakerCountOptions(): List<SpeakerCountOption>

    /** 当前选中的摘要模板 ID */
    suspend fun getCurrentTemplateId(): String
    /** 设置当前选中的摘要模板 ID */
    suspend fun setSummarizeTemplate(templateId: String)
    /** 获取摘要模板列表 */
    suspend fun getSummarizeTemplateOptions(): List<ModelOption>

    /** 摘要模型候选选项 */
    fun getSummaryModelOptions(): List<ModelOption>
    /** 当前选中的摘要模型 */
    suspend fun getSummaryModel(): String
    /** 设置摘要模型 */
    suspend fun setSummaryModel(model: String)

    /** 当前选中的 ASR 模型 */
    suspend fun getAsrModel(): String
    /** 设置 ASR 模型 */
    suspend fun setAsrModel(model: String)

    /** 当前选中的 ASR 语言 */
    suspend fun getAsrLanguage(): String
    /** 设置 ASR 语言 */
    suspend fun setAsrLanguage(language: String)

    /** 当前选中的说话人人数 */
    suspend fun getSpeakerCount(): String
    /** 设置说话人人数 */
    suspend fun setSpeakerCount(count: String)

    /**
     * 同步后端转写任务
     */
    suspend fun syncBackendTranscribeTask(taskId: Long): Long?
    /**
     * 同步后端摘要任务
     */
    suspend fun syncBackendSummaryTask(taskId: Long): Long?

    // ──────── 热词库管理 ────────
    suspend fun listHotWordVocabulary(): List<HotWordVocabulary>
    /**
     * Takes a display name and word list and returns the new vocabulary's String id, the same id
     * type that delete and set accept.
     */
    suspend fun createHotWordVocabulary(name: String, words: List<String>): String
    suspend fun deleteHotWordVocabulary(vocabularyId: String)
    /**
     * The selected vocabulary is held as a String id, paired with setHotWordVocabulary like the
     * model and language settings.
     */
    suspend fun getHotWordVocabularyId(): String
    suspend fun setHotWordVocabulary(vocabularyId: String)

    /**
     * 更新文件转写状态
     */
    suspend fun updateTranscriptionStatus(fileId: Long, status: TranscriptionStatus)

    // ──────── 上传同步 ────────

    /**
     * 同步待上传录音
     */
    suspend fun syncPendingTranscriptions()

    /**
     * 重试失败的上传任务
     */
    suspend fun retryFailedUploads()
}
