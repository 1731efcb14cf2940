/*
 * Fills the open dropdown with one clickable row per category and shares the category and
 * categoryExpanded states with the picker field.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.ComplaintCategory

internal class CategoryMenuItems(
    private val category: MutableState<ComplaintCategory>,
    private val categoryExpanded: MutableState<Boolean>,
) {

    @Composable
    fun ColumnScope.Content() {
        // Entries come in the enum's declaration order; each click runs SelectCategoryAction,
        // which stores that item and closes the menu.
        ComplaintCategory.entries.forEach { item ->
            DropdownMenuItem(
                text = { CategoryItemLabel(item)() },
                onClick = SelectCategoryAction(item, category, categoryExpanded),
            )
        }
    }
}
