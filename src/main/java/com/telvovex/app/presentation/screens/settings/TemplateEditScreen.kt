/*
 * Edits one prompt template through TemplateEditViewModel. The template for templateId is loaded
 * once per id, and the two fields write each change back through updateName and updateContent. The
 * check button calls saveTemplate. When the state reports saveSuccess, the flag is cleared and the
 * screen closes through onBackClick.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText

/**
 * Edits a summary prompt template: its name and prompt. [templateId] -1 starts a new template; a
 * system template opens as a copy that is saved as a new own template. The check mark saves; once
 * saved the screen closes.
 */
@Composable
fun TemplateEditScreen(
    templateId: Long,
    onBackClick: () -> Unit,
    viewModel: TemplateEditViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on templateId, so recomposition does not reload and overwrite edits in progress; only
    // a different id loads again.
    LaunchedEffect(templateId) { viewModel.loadTemplate(templateId) }
    LaunchedEffect(uiState.saveSuccess) {
        // Cleared before leaving, so the effect does not close the screen again if it re-enters
        // composition with the flag still set.
        if (uiState.saveSuccess) {
            viewModel.clearSaveSuccess()
            onBackClick()
        }
    }

    // The title treats any id of 0 or below, including -1, as a new template. The check button is
    // disabled while loading or saving, so a save cannot start before the template is loaded or
    // run twice at once.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppText(if (uiState.id > 0L) "编辑模板" else "新增模板") },
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = ComposableSingletonsTemplateEditScreenKt1.lambda_1)
                },
                actions = {
                    IconButton(onClick = viewModel::saveTemplate, enabled = !uiState.isLoading && !uiState.isSaving) {
                        Icon(Icons.Default.Check, contentDescription = localizedText("保存"))
                    }
                },
            )
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fields stay visible and editable under the spinner; only the save button is
            // blocked.
            if (uiState.isLoading || uiState.isSaving) CircularProgressIndicator()
            if (uiState.isCopyFromSystem) {
                AppText(
                    "已基于系统模板复制为我的模板，保存后可在模板列表中选择。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // The fields show the view model's values, so the text changes only through updateName
            // and updateContent.
            OutlinedTextField(
                value = uiState.name,
                onValueChange = viewModel::updateName,
                label = ComposableSingletonsTemplateEditScreenKt2.lambda_2,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = uiState.content,
                onValueChange = viewModel::updateContent,
                label = ComposableSingletonsTemplateEditScreenKt3.lambda_3,
                minLines = 8,
                modifier = Modifier.fillMaxWidth(),
            )
            // Errors show inline under the fields rather than as a snackbar.
            uiState.error?.let { error ->
                AppText(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            AppText(
                "点击 ✓ 保存修改",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
