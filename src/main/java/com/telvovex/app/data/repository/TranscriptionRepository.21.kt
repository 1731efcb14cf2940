package com.telvovex.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.telvovex.app.data.backend.BackendSummaryTemplate
import com.telvovex.app.domain.model.PromptTemplate
import com.telvovex.app.domain.model.TemplateType
import kotlinx.coroutines.flow.MutableSharedFlow

// Single DataStore instance for the ASR settings
internal val Context.dataStore: DataStore<androidx.datastore.preferences.core.Preferences>
    by preferencesDataStore(name = "asr_settings")

/** 进度事件流：Pair(recordId, stage) */
val asrProgressFlow = MutableSharedFlow<Pair<Long, String>>(extraBufferCapacity = 1)

/** 后端 BackendSummaryTemplate → App PromptTemplate 映射 */
internal fun BackendSummaryTemplate.toPromptTemplate(): PromptTemplate = PromptTemplate(
    id = id,
    name = name,
    content = prompt,
    isDefault = isDefault == 1,
    description = description,
    templateType = TemplateType.fromString(templateType),
    sourceTemplateId = sourceTemplateId,
    promptFormat = promptFormat ?: "markdown",
    sortOrder = sortOrder
)
