/*
 * Adds one selectable row per template option to a lazy list, each showing a radio button, the
 * option's name and, when present, its description. Tapping either the row or its radio button
 * reports the option's code and name through the change callback, then sets the shared dialog flag
 * to false so the dialog closes. The radio button is marked selected only for the option whose
 * code equals the current template id.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.data.repository.ModelOption
import com.telvovex.app.presentation.localization.AppText

internal class TemplateOptionsList(
    private val templateOptions: List<ModelOption>,
    private val onTemplateChange: (String, String) -> Unit,
    private val showTemplateDialog: MutableState<Boolean>,
    private val currentTemplateId: String,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying items by code ties each row's Compose state to its option across list changes, so
        // codes must be unique, because duplicate keys make the lazy list throw.
        lazyColumn.items(
            items = templateOptions,
            key = { it.code }
        ) { preset ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        onTemplateChange(preset.code, preset.name)
                        showTemplateDialog.value = false
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                RadioButton(
                    selected = run {
                        val curId = currentTemplateId
                        // A blank current id selects nothing, so an empty id never marks an option
                        // whose code is also blank as chosen.
                        curId.isNotBlank() && preset.code == curId
                    },
                    onClick = {
                        onTemplateChange(preset.code, preset.name)
                        showTemplateDialog.value = false
                    }
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    AppText(
                        text = preset.name,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Blank descriptions are skipped entirely, so a name-only option renders as a
                    // single text line with no empty gap.
                    if (preset.description.isNotBlank()) {
                        AppText(
                            text = preset.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
