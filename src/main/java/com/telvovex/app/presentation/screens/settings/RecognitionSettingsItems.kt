/*
 * Builds three recognition settings rows: transcription model, summary prompt template and
 * hotwords. Clicking the model row only sets showModelDialog to true, and the dialog itself is
 * shown by the caller.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Abc
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telvovex.app.data.network.AsrConfig
import com.telvovex.app.presentation.components.IconSettingsItem
import com.telvovex.app.presentation.components.SettingsGroupDivider
import com.telvovex.app.presentation.components.SettingsValueTrailing

/**
 * The model name is looked up in modelOptions by code. If nothing matches, for example when the
 * list is empty, AsrConfig.getModelDisplayName builds the text from the raw asrModel code.
 */
@Composable
fun ColumnScope.RecognitionSettingsItems(
    uiState: State<SettingsUiState>,
    showModelDialog: MutableState<Boolean>,
    onTemplateManageClick: () -> Unit,
    onHotwordManageClick: () -> Unit
) {
    // 转写模型设置（选择对话框由外层显示）
    IconSettingsItem(
        icon = Icons.Default.RecordVoiceOver,
        title = "转写模型",
        onClick = { showModelDialog.value = true },
        trailing = {
            val displayName = uiState.value.modelOptions.find { it.code == uiState.value.asrModel }?.name
                ?: AsrConfig.getModelDisplayName(uiState.value.asrModel)
            SettingsValueTrailing(value = displayName, isMuted = false)
        }
    )

    SettingsGroupDivider()

    // If no option's code equals summarizeTemplate, the row falls back to the label 会议 and shows
    // it muted, so a missing match looks different from a real selection.
    IconSettingsItem(
        icon = Icons.Default.Description,
        title = "总结提示词模板",
        onClick = { onTemplateManageClick() },
        trailing = {
            val currentTemplate = uiState.value.summarizeTemplateOptions.find {
                it.code == uiState.value.summarizeTemplate
            }
            val displayName = currentTemplate?.name ?: "会议"
            SettingsValueTrailing(
                value = displayName,
                isMuted = currentTemplate == null
            )
        }
    )
    
    SettingsGroupDivider()
    
    // This row has no trailing value and only calls onHotwordManageClick.
    IconSettingsItem(
        icon = Icons.Default.Abc,
        title = "热词设置",
        onClick = { onHotwordManageClick() }
    )
}
