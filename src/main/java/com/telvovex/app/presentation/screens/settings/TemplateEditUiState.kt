/*
 * Holds the template editor screen state, whose defaults describe an unsaved, non-system template
 * in markdown format.
 */
package com.telvovex.app.presentation.screens.settings

data class TemplateEditUiState(
    val id: Long = -1,
    val name: String = "",
    val content: String = "",
    val description: String? = null,
    val isDefault: Boolean = false,
    val isSystem: Boolean = false,
    val isCopyFromSystem: Boolean = false,
    val sourceTemplateId: Long? = null,
    val promptFormat: String = "markdown",
    val sortOrder: Int? = null,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val error: String? = null,
    val saveSuccess: Boolean = false
)
