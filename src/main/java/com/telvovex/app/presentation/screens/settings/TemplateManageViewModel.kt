/*
 * Keeps the template screen state in a StateFlow and updates it from repository calls launched in
 * viewModelScope. Templates load on construction and again on refresh, on save and after a delete.
 * Selection is written to the repository before state reflects it. Failures become an error string
 * in state instead of being thrown, and the UI removes it through clearError once it has been
 * shown.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.domain.model.PromptTemplate
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TemplateManageViewModel @Inject constructor(
    private val repository: TranscriptionRepository
) : ViewModel() {

    /**
     * Only this class writes the mutable flow, and outside code sees the read-only view below.
     */
    private val _uiState = MutableStateFlow(TemplateManageUiState())
    val uiState: StateFlow<TemplateManageUiState> = _uiState.asStateFlow()

    init {
        loadTemplates()
    }
    
    fun refreshTemplates() {
        loadTemplates()
    }

    private fun loadTemplates() {
        viewModelScope.launch {
            // Loading is raised on every reload, so the old list stays in state while the spinner
            // shows.
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val templates = repository.getAllTemplates()
                val currentId = repository.getCurrentTemplateId()
                _uiState.value = _uiState.value.copy(
                    templates = templates,
                    selectedTemplateId = currentId,
                    isLoading = false,
                    error = null
                )
            } catch (e: Exception) {
                // A null exception message falls back to a generic error text.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message ?: "加载模板失败"
                )
            }
        }
    }

    fun selectTemplate(templateId: String) {
        viewModelScope.launch {
            try {
                repository.setSummarizeTemplate(templateId)
                // State changes only after the repository accepts the id, so on failure the old
                // selection stays shown.
                _uiState.value = _uiState.value.copy(selectedTemplateId = templateId, error = null)
            } catch (e: Throwable) {
                _uiState.value = _uiState.value.copy(error = e.message ?: "设置默认模板失败")
            }
        }
    }

    fun deleteTemplate(template: PromptTemplate) {
        // System and default templates are ignored here: there is no repository call and no error.
        if (template.isSystem) return
        if (template.isDefault) {
            return
        }
        viewModelScope.launch {
            try {
                repository.deleteTemplate(template.id)
                // The list is reloaded instead of edited locally, so the templates and the
                // selected id match what the repository now holds.
                loadTemplates()
            } catch (e: Throwable) {
                _uiState.value = _uiState.value.copy(error = e.message ?: "删除模板失败")
            }
        }
    }

    fun onTemplateSaved() {
        loadTemplates()
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
