/*
 * Immutable snapshot of the template screen, starting in loading with no templates, no selection
 * and no error.
 */
package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.domain.model.PromptTemplate

data class TemplateManageUiState(
    val templates: List<PromptTemplate> = emptyList(),
    val selectedTemplateId: String = "",
    val isLoading: Boolean = true,
    val error: String? = null
)
