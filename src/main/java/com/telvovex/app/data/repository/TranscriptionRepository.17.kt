/*
 * Picks and stores the summary template choice and the hot-word vocabulary ID in DataStore
 * preferences, checking saved values against templates from the backend. getCurrentTemplateId
 * keeps a saved ID only while it matches a valid template, otherwise falls back and saves the
 * result. resolveSummaryTemplateIdForBackend builds on it and returns null when backend templates
 * can't be fetched or are empty. The hot-word methods simply read and write a string key.
 */
package com.telvovex.app.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
open class TranscriptionRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val backendApiClient: BackendApiClient
) : ITranscriptionRepository {

    /** 获取可供交互选择的总结模板列表（返回模板ID/名称） */
    override suspend fun getSummarizeTemplateOptions(): List<ModelOption> {
        // Drops entries with a non-positive ID or blank name and keeps the first of each duplicate
        // ID, so IDs 3, 3, 0 yield a single option "3".
        return getAllTemplates()
            .filter { it.id > 0 && it.name.isNotBlank() }
            .distinctBy { it.id }
            .map { template ->
                ModelOption(
                    id = template.id.toString(),
                    name = template.name.trim(),
                    description = if (template.isSystem) "系统模板" else "我的模板"
                )
            }
    }

    /** 获取当前选择的总结模板ID（默认从后端返回） */
    override suspend fun getCurrentTemplateId(): String {
        val savedId = context.dataStore.data.first()[KEY_SUMMARIZE_TEMPLATE]
        val currentTemplates = getAllTemplates().filter { it.id > 0 && it.name.isNotBlank() }
        // A saved "7" with valid templates 1 and 2 fails this check and falls through to the
        // fallbacks.
        if (!savedId.isNullOrBlank() && currentTemplates.any { it.id.toString() == savedId }) {
            return savedId
        }

        // Any exception from the backend call becomes null, so resolution continues with the local
        // fallbacks.
        val defaultFromApi = runCatching { backendApiClient.getDefaultSummaryTemplate() }
            .getOrNull()
            ?.id
            ?.toString()

        // Fallback order is the backend default, then the first valid template, then the literal
        // "1" when neither exists.
        val resolved = defaultFromApi
            ?: currentTemplates.firstOrNull()?.id?.toString()
            ?: "1"

        // Skips the DataStore write when the stored value is already current.
        if (resolved != savedId) {
            context.dataStore.edit { it[KEY_SUMMARIZE_TEMPLATE] = resolved }
        }
        return resolved
    }

    private suspend fun resolveSummaryTemplateIdForBackend(): Long? {
        // Non-numeric IDs become null, which always counts as invalid at the check below.
        val currentId = getCurrentTemplateId().toLongOrNull()
        val templates = runCatching { getBackendTemplates() }
            .getOrElse { error ->
                Log.w("TranscriptionRepo", "获取后端总结模板失败，创建任务时不传模板ID: ${error.message}")
                return null
            }

        if (templates.isEmpty()) {
            Log.w("TranscriptionRepo", "后端总结模板列表为空，创建任务时不传模板ID")
            return null
        }

        // Falls back to the converted backend default and then to the first template, which exists
        // because the list was checked non-empty.
        val resolved = templates.firstOrNull { it.id == currentId }
            ?: runCatching { toPromptTemplate(backendApiClient.getDefaultSummaryTemplate()) }.getOrNull()
            ?: templates.first()

        if (currentId == null || resolved.id != currentId) {
            Log.w("TranscriptionRepo", "当前总结模板无效，已回退到可用模板: old=${currentId}, new=${resolved.id}")
            // Saving the fallback lets later calls resolve to the same template.
            context.dataStore.edit { prefs -> prefs[KEY_SUMMARIZE_TEMPLATE] = resolved.id.toString() }
        }

        return resolved.id
    }

    /** 获取热词词表ID（未设置时返回空字符串） */
    override suspend fun getHotWordVocabularyId(): String {
        // An unset key yields an empty string rather than null.
        return context.dataStore.data.first()[KEY_HOT_WORD_VOCABULARY] ?: ""
    }

    /** 设置热词词表ID */
    override suspend fun setHotWordVocabulary(vocabularyId: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_HOT_WORD_VOCABULARY] = vocabularyId
        }
    }
}
