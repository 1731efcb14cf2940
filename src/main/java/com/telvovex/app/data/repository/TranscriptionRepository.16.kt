/*
 * A second set of offline summary templates (ids 1–4 named 约定提取专注版 / 日常总结 / 日程整理 /
 * 工作费用), which conflicts with the set in TranscriptionRepository.kt: getTemplateRawName loads the
 * meeting / interview / discussion / comprehensive_meeting texts for ids 1–4, which match the names
 * there. It stays out of the build; the rest of this piece is in TranscriptionRepository.kt.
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
}
