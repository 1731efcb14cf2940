/*
 * Builds the complaint-category picker inside an exposed dropdown box from two shared states:
 * category holds the chosen value and categoryExpanded holds whether the menu is open. The text
 * field shows the label for the current category, and the menu lists every category through
 * CategoryMenuItems, which writes back to the same two states.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.telvovex.app.domain.model.ComplaintCategory
import com.telvovex.app.presentation.localization.AppText

private class CategoryFieldContent(
    private val categoryExpanded: MutableState<Boolean>,
    private val category: MutableState<ComplaintCategory>,
) {

    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // The field is read-only and disabled, and its onValueChange discards input, so its text
        // changes only when the category state changes; menuAnchor places the menu against it.
        OutlinedTextField(
            value = categoryLabel(category.value),
            onValueChange = NoOpStringAction,
            readOnly = true,
            enabled = false,
            label = { AppText("投诉类型") },
            trailingIcon = { CategoryTrailingIcon(categoryExpanded)() },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
        )
        // Dismissing the menu only sets categoryExpanded to false, so the chosen category stays as
        // it was.
        ExposedDropdownMenu(
            expanded = categoryExpanded.value,
            onDismissRequest = { categoryExpanded.value = false },
            content = { with(CategoryMenuItems(category, categoryExpanded)) { Content() } },
        )
    }
}
