/*
 * Renders the template list row at index i and reads the selected id from uiState while composing.
 * A row counts as selected when its id, turned into a string, equals selectedTemplateId.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telvovex.app.domain.model.PromptTemplate

class TemplateItemContent(
    private val items: List<PromptTemplate>,
    private val onEditTemplate: (Long) -> Unit,
    private val uiState: State<TemplateManageUiState>,
    private val viewModel: TemplateManageViewModel,
    private val onTemplateSelected: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val template = items[i]
        val selectedTemplateId = uiState.value.selectedTemplateId

        TemplateListItem(
            template,
            template.id.toString() == selectedTemplateId,
            {
                // The selection is stored in the view model before onTemplateSelected runs.
                viewModel.selectTemplate(template.id.toString())
                onTemplateSelected()
            },
            { onEditTemplate(template.id) },
            { viewModel.deleteTemplate(template) },
            true,
            !template.isSystem && !template.isDefault
        )
    }
}
