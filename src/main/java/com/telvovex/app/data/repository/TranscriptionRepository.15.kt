/*
 * Stores the user's speech-recognition and summary settings as strings in a Preferences DataStore,
 * obtained through getDataStore(context), and resolves the active summary template. Each getter
 * reads the first snapshot of the data flow and falls back to a fixed default when the key is
 * unset. Each setter writes a single key inside an edit transaction. A pending backend summary is
 * handled by polling for it first and then syncing the returned state.
 */
package com.telvovex.app.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.telvovex.app.data.backend.BackendTaskResponse
import com.telvovex.app.data.network.AsrConfig
import com.telvovex.app.data.network.SpeakerCountOption
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
open class TranscriptionRepository @Inject constructor(
    @ApplicationContext private val context: Context
) : ITranscriptionRepository {

    companion object {
        private val KEY_ASR_MODEL = stringPreferencesKey("asr_model")
        private val KEY_ASR_LANGUAGE = stringPreferencesKey("asr_language")
        private val KEY_SPEAKER_COUNT = stringPreferencesKey("speaker_count")
        private val KEY_SUMMARIZE_TEMPLATE = stringPreferencesKey("summarize_template")
        private val KEY_SUMMARY_MODEL = stringPreferencesKey("summary_model")
    }

    /**
     * Polls the backend task, then syncs the response into the file's summary state with a forced
     * refresh, so the caller gets a result that has already been stored.
     */
    private suspend fun awaitPendingSummary(taskId: Long, fileId: Long): BackendTaskResponse {
        // Only polling failures are wrapped; errors while syncing the state propagate unchanged
        val response = try {
            pollBackendSummaryTask(taskId, fileId)
        } catch (e: CancellationException) {
            // Rethrown unchanged so that coroutine cancellation is not turned into a
            // BackendSummaryPendingException.
            throw e
        } catch (e: Exception) {
            throw BackendSummaryPendingException(e)
        }
        syncSummaryState(fileId, response, forceRefresh = true)
        return response
    }

    /**
     * A saved model that AsrConfig.isSupportedSelection rejects is treated as unset, so an
     * outdated stored value falls back to the default.
     */
    override suspend fun getAsrModel(): String =
        getDataStore(context).data.first()[KEY_ASR_MODEL]
            ?.takeIf(AsrConfig::isSupportedSelection)
            ?: "volcengine_doubao_2_0"

    override suspend fun setAsrModel(model: String) {
        getDataStore(context).edit { it[KEY_ASR_MODEL] = model }
    }

    override suspend fun getAsrLanguage(): String =
        getDataStore(context).data.first()[KEY_ASR_LANGUAGE] ?: "zh"

    override suspend fun setAsrLanguage(language: String) {
        getDataStore(context).edit { it[KEY_ASR_LANGUAGE] = language }
    }

    override suspend fun getSpeakerCount(): String =
        getDataStore(context).data.first()[KEY_SPEAKER_COUNT] ?: "auto"

    override suspend fun setSpeakerCount(count: String) {
        getDataStore(context).edit { it[KEY_SPEAKER_COUNT] = count }
    }

    override fun getSpeakerCountOptions(): List<SpeakerCountOption> = AsrConfig.SPEAKER_COUNT_OPTIONS

    // Summary
    override suspend fun getSummaryModel(): String =
        getDataStore(context).data.first()[KEY_SUMMARY_MODEL] ?: "deepseek-v4-flash"

    override suspend fun setSummaryModel(model: String) {
        getDataStore(context).edit { it[KEY_SUMMARY_MODEL] = model }
    }

    /**
     * Copies each supported model's code, name and description into a ModelOption.
     */
    override fun getSummaryModelOptions(): List<ModelOption> =
        AsrConfig.SUPPORTED_SUMMARY_MODELS.map { ModelOption(it.code, it.name, it.description) }

    /**
     * With no saved id, "1" is used; an id that matches no template selects the first template
     * instead.
     */
    suspend fun getSummarizeTemplate(): String {
        val savedId = getDataStore(context).data.first()[KEY_SUMMARIZE_TEMPLATE] ?: "1"
        // Try to get template by ID first
        return try {
            val templates = getAllTemplates()
            // An empty template list makes first() throw, and the catch below then returns the
            // meeting template.
            val template = templates.find { it.id.toString() == savedId } ?: templates.first()
            if (template.content.isNotBlank()) {
                template.content
            } else {
                // Fallback to raw resource file
                val rawResName = getTemplateRawName(template.id)
                // A template with blank content is read from the raw resource that
                // getTemplateRawName maps its id to.
                readTemplateFromRaw(context, rawResName)
            }
        } catch (e: Throwable) {
            // Fallback to the meeting template
            readTemplateFromRaw(context, "meeting")
        }
    }

}
