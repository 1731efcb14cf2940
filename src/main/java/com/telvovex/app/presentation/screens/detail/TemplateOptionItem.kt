package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.data.repository.ModelOption
import com.telvovex.app.presentation.localization.AppText

/**
 * Renders one selectable template option as a full-width clickable row with a
 * radio button and the template name plus its optional description.
 *
 * Tapping the row (or its radio) selects the option via [onTemplateChange] with
 * this item's `code` and `name`, then dismisses [showTemplateDialog] by flipping
 * it to `false`.
 *
 * The row is highlighted as selected when [currentTemplateId] is non-blank and
 * equals this option's `code`. The description is shown below the name only when
 * it is non-blank.
 */
internal class TemplateOptionItem(
    private val items: List<ModelOption>,
    private val onTemplateChange: (String, String) -> Unit,
    private val showTemplateDialog: MutableState<Boolean>,
    private val currentTemplateId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // `i` comes from a count taken from this same list, so it stays in range while the list is
        // unchanged.
        val option = items[i]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onTemplateChange, option, showTemplateDialog) {
                        TemplateOptionClick(onTemplateChange, option, showTemplateDialog)
                    },
                )
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = currentTemplateId.isNotBlank() && option.code == currentTemplateId,
                onClick = remember(onTemplateChange, option, showTemplateDialog) {
                    TemplateOptionRadioClick(onTemplateChange, option, showTemplateDialog)
                },
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column {
                // Template name
                AppText(text = option.name, style = MaterialTheme.typography.bodyLarge)
                // Description
                if (option.description.isNotBlank()) {
                    AppText(
                        text = option.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
