/*
 * Supplies list content as a function object taking a LazyListScope, so it can be passed where
 * LazyColumn content is expected. Each row draws a TemplateCard from the current state and routes
 * select, edit and delete to the view model or the caller's callbacks.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// LazyColumn content that lists the templates, keyed by template id.
internal class TemplateManageItems(
    private val uiState: State<TemplateManageUiState>,
    private val onEditTemplate: (Long) -> Unit,
    private val viewModel: TemplateManageViewModel,
    private val onTemplateSelected: () -> Unit,
) : Function1<LazyListScope, Unit> {
  override fun invoke(lazyListScope: LazyListScope) {
    // The list is read once per invoke, and the key and item lambdas index into this same captured
    // list.
    val templates = uiState.value.templates
    lazyListScope.items(
        count = templates.size,
        key = { index -> templates[index].id },
        itemContent = @Composable lambda@{ index: Int ->
          val template = templates.get(index)
          TemplateCard(
              template = template,
              isSelected = uiState.value.selectedTemplateId == template.id.toString(),
              onClick = {
                  viewModel.selectTemplate(template.id.toString())
                  onTemplateSelected()
              },
              onEdit = { onEditTemplate(template.id) },
              onDelete = { viewModel.deleteTemplate(template) }
          )
        }
    )
  }
}
