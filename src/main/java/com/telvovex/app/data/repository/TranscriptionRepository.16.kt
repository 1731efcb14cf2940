/*
 * Manages summary prompt templates by reading them from the backend and falling back to bundled
 * system templates when that fails. getAllTemplates tries the merged backend list first, and
 * otherwise builds the defaults with their content loaded from raw resources. getTemplateById
 * searches that same list, so it also works when the backend is unreachable. setSummarizeTemplate
 * may ask the backend to mark a template as default, then always saves the choice to DataStore;
 * saveTemplate and deleteTemplate call the backend directly and let its errors propagate.
 */
package com.telvovex.app.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSummaryTemplateUpdateRequest
import com.telvovex.app.domain.model.PromptTemplate
import com.telvovex.app.domain.model.TemplateType
import com.telvovex.app.domain.repository.ITranscriptionRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
open class TranscriptionRepository @Inject constructor(
    private val context: Context,
    private val backendApiClient: BackendApiClient
) : ITranscriptionRepository {

    companion object {
        private val KEY_SUMMARIZE_TEMPLATE = stringPreferencesKey("summarize_template")
        /**
         * Fixed ids 1–4 with empty content; the content is filled in only on the fallback path of
         * getAllTemplates.
         */
        private val DEFAULT_TEMPLATES = listOf(
            PromptTemplate(id = 1, name = "约定提取专注版", content = "", description = "约定提取专注版"),
            PromptTemplate(id = 2, name = "日常总结", content = "", description = "日常总结"),
            PromptTemplate(id = 3, name = "日程整理", content = "", description = "日程整理"),
            PromptTemplate(id = 4, name = "工作费用", content = "", description = "工作费用")
        )
    }

    override suspend fun setSummarizeTemplate(templateId: String) {
        // A non-numeric id such as "abc" gives null, which skips the backend entirely and goes
        // straight to the local save.
        val id = templateId.toLongOrNull()
        if (id != null) {
            // Only ask the backend to mark it as default when the backend knows the template;
            // the local selection is saved in every case.
            val backendHasTemplate = runCatching {
                // This check fetches both backend lists; any failure counts as the template being
                // absent.
                getBackendTemplates().any { it.id == id }
            }.getOrDefault(false)
            if (!backendHasTemplate) {
                Log.w("TranscriptionRepo", "总结模板不在后端可用列表中，仅保存本地选择: id=$id")
            } else {
                try {
                    backendApiClient.setSummaryTemplateAsDefault(id)
                } catch (error: Throwable) {
                    Log.w("TranscriptionRepo", "设置默认总结模板失败，仅保存本地选择: id=$id, error=${error.message}")
                }
            }
        }
        // The original string is stored, not the parsed id.
        getDataStore(context).edit { it[KEY_SUMMARIZE_TEMPLATE] = templateId }
    }

    suspend fun getAllTemplates(): List<PromptTemplate> {
        // Either backend call failing sends the whole result to the fallback; backend and bundled
        // templates are never mixed.
        val backendTemplates = runCatching { getBackendTemplates() }
        if (backendTemplates.isSuccess) {
            return backendTemplates.getOrThrow()
        }
        // Backend unavailable: fall back to the bundled system templates.
        return DEFAULT_TEMPLATES.map { template ->
            val content = runCatching {
                readTemplateFromRaw(context, getTemplateRawName(template.id))
            }.getOrElse { "" }
            template.copy(content = content, type = TemplateType.SYSTEM)
        }
    }

    private suspend fun getBackendTemplates(): List<PromptTemplate> {
        val systemTemplates = backendApiClient.getSystemSummaryTemplates()
        val myTemplates = backendApiClient.getMySummaryTemplates()
        return (systemTemplates + myTemplates)
            .map { it.toPromptTemplate() }
            .filter { it.id > 0 && it.name.isNotBlank() }
            .distinctBy { it.id }
            .sortedWith(compareBy<PromptTemplate> { it.sortOrder }.thenBy { it.name }.thenBy { it.id })
    }

    suspend fun getTemplateById(id: Long): PromptTemplate? {
        return getAllTemplates().find { it.id == id }
    }

    suspend fun saveTemplate(template: PromptTemplate): PromptTemplate {
        val request = BackendSummaryTemplateUpdateRequest(
            sourceSystemTemplateId = template.sourceTemplateId,
            name = template.name,
            description = template.description,
            content = template.content,
            isDefault = template.isDefault,
            sortOrder = template.sortOrder
        )
        // An id of zero or below means the template is not yet on the backend, so it is created
        // and comes back with the backend's id.
        return if (template.id <= 0L) {
            backendApiClient.createMySummaryTemplate(request).toPromptTemplate()
        } else {
            backendApiClient.updateMySummaryTemplate(template.id, request).toPromptTemplate()
        }
    }

    suspend fun deleteTemplate(id: Long) {
        backendApiClient.deleteMySummaryTemplate(id)
    }

}
