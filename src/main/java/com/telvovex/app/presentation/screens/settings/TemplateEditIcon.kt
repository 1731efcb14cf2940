/*
 * Draws the edit icon for a template. Its description is one of two text keys passed through
 * localizedText, chosen by whether the template is a system template.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.PromptTemplate
import com.telvovex.app.presentation.localization.localizedText

class TemplateEditIcon(private val template: PromptTemplate) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Edit, localizedText(if (template.isSystem) "自定义" else "编辑"))
    }
}

/**
 * Used by the open, confirm and dismiss actions to change the flag.
 */
internal fun setShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    showDeleteConfirm.value = value
}
