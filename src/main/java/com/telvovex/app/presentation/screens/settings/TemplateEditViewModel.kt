/*
 * Backs the template edit screen. loadTemplate turns a stored template into a TemplateEditUiState,
 * the update methods write edits into that state, and saveTemplate builds a PromptTemplate from it
 * and stores it through TranscriptionRepository. All screen data lives in _uiState and is replaced
 * by copies. A system template is loaded as a prefilled new template that points back to it
 * through sourceTemplateId.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.domain.model.PromptTemplate
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class TemplateEditViewModel @Inject constructor(
    private val repository: TranscriptionRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(TemplateEditUiState())
    val uiState: StateFlow<TemplateEditUiState> = _uiState.asStateFlow()

    /** 当前正在编辑的模板ID，-1表示新建 */
    private var templateId: Long = -1L

    fun loadTemplate(id: Long) {
        this.templateId = id
        // A new template starts from a default state, which discards any earlier name or content.
        if (id == -1L) {
            // 新建模式，不需要加载
            _uiState.value = TemplateEditUiState(id = -1L, isLoading = false)
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val template = repository.getTemplateById(id)
                if (template != null) {
                    // For example, a system template named X with id 3 becomes id -1, name "X
                    // 自定义", sourceTemplateId 3 and isDefault false, so saving creates a new
                    // template instead of overwriting the system one.
                    _uiState.value = if (template.isSystem) {
                        // 系统模板 → 作为预填内容进入新建模式
                        TemplateEditUiState(
                            id = -1L,  // 新建
                            name = "${template.name} 自定义",
                            content = template.content,
                            description = template.description,
                            isDefault = false,
                            isSystem = false,  // 用户自建
                            isCopyFromSystem = true,
                            sourceTemplateId = template.id,
                            promptFormat = template.promptFormat,
                            sortOrder = template.sortOrder,
                            isLoading = false
                        )
                    } else {
                        // 用户自建模板 → 正常编辑
                        TemplateEditUiState(
                            id = template.id,
                            name = template.name,
                            content = template.content,
                            description = template.description,
                            isDefault = template.isDefault,
                            isSystem = false,
                            sourceTemplateId = template.sourceTemplateId,
                            promptFormat = template.promptFormat,
                            sortOrder = template.sortOrder,
                            isLoading = false
                        )
                    }
                } else {
                    // A missing id falls back to new-template mode and carries an error for the
                    // screen to show.
                    _uiState.value = TemplateEditUiState(id = -1L, isLoading = false, error = "模板不存在")
                }
            } catch (e: Exception) {
                // Unlike the not-found branch, this keeps the existing fields. The error may be
                // null if the exception has no message.
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    fun updateName(name: String) {
        _uiState.value = _uiState.value.copy(name = name)
    }

    fun updateContent(content: String) {
        _uiState.value = _uiState.value.copy(content = content)
    }

    fun saveTemplate() {
        // The checks and the stored template use trimmed text, but the state keeps the text as
        // typed.
        val name = _uiState.value.name.trim()
        val content = _uiState.value.content.trim()

        // The checks run in this order and stop at the first failure. Each failure only sets error
        // and launches no save.
        if (_uiState.value.isSystem) {
            _uiState.value = _uiState.value.copy(error = "系统模板不可编辑，请新建我的模板")
            return
        }

        if (name.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "模板名称不能为空")
            return
        }
        if (content.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "模板内容不能为空")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, error = null)
            try {
                // Any id of zero or below, including the -1 new marker, is sent as 0. For example,
                // state id 7 saves as 7 and state id -1 saves as 0.
                val template = PromptTemplate(
                    id = if (_uiState.value.id > 0) _uiState.value.id else 0,
                    name = name,
                    content = content,
                    isDefault = _uiState.value.isDefault,
                    description = _uiState.value.description,
                    sourceTemplateId = _uiState.value.sourceTemplateId,
                    promptFormat = _uiState.value.promptFormat,
                    sortOrder = _uiState.value.sortOrder
                )
                val saved = repository.saveTemplate(template)

                // 新建模板后自动切换 summarizeTemplateId 到刚创建的模板
                if (_uiState.value.isCopyFromSystem || _uiState.value.id <= 0L) {
                    repository.setSummarizeTemplate(saved.id.toString())
                }

                // saveSuccess stays true until clearSaveSuccess resets it, so the screen should
                // clear it after reacting.
                _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    saveSuccess = true
                )
            } catch (e: Exception) {
                // A failure in setSummarizeTemplate also lands here, so the template may already
                // be stored when the error is shown.
                _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    error = e.message ?: "保存失败"
                )
            }
        }
    }

    fun clearSaveSuccess() {
        _uiState.value = _uiState.value.copy(saveSuccess = false)
    }
}
