/*
 * Lists prompt templates from TemplateManageViewModel. The list items are built by
 * TemplateManageItems from the state, the view model and the edit and selection callbacks; "+"
 * goes out through onEditTemplate with -1. A lifecycle observer re-reads the list on each
 * ON_RESUME and is removed when its effect is disposed. TemplateCard decides each item's options:
 * edit is always shown, and delete only for templates that are neither system nor default.
 * TemplateListItem draws one card and owns its own delete confirmation.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telvovex.app.domain.model.PromptTemplate
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText

/**
 * The summary prompt templates: system and own templates, the current one marked. Tapping a
 * template selects it for summaries; its edit button opens the editor (a system template opens as
 * a copy to save as an own template); own templates can be deleted; "+" opens an empty editor.
 * The list is read again each time the screen is resumed, e.g. back from the editor.
 */
@Composable
fun TemplateManageScreen(
    onBackClick: () -> Unit,
    onEditTemplate: (Long) -> Unit,
    onTemplateSelected: () -> Unit,
    viewModel: TemplateManageViewModel = hiltViewModel(),
) {
    val uiState = viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner: a new owner gets a new observer, and the old one is removed
    // through the returned ObserverDisposable.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshTemplates()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the message, so each new error is handled once; showing the snackbar and clearing
    // the error are left to showTemplateErrorSnackbar, which is given the view model.
    LaunchedEffect(uiState.value.error) {
        uiState.value.error?.let { error -> showTemplateErrorSnackbar(snackbarHostState, error, viewModel) }
    }

    // The "+" action passes -1, which the editor takes as a new template.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsTemplateManageScreenKt1.lambda_1,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = ComposableSingletonsTemplateManageScreenKt.`lambda-1`)
                },
                actions = {
                    IconButton(onClick = { onEditTemplate(-1L) }, content = ComposableSingletonsTemplateManageScreenKt3.lambda_3)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        val state = uiState.value
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // The spinner shows only while loading with nothing listed yet; a refresh over an
            // existing list keeps the list and shows no spinner.
            when {
                state.isLoading && state.templates.isEmpty() ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                // Empty and no longer loading: the hint to add a template replaces the list.
                state.templates.isEmpty() ->
                    AppText(
                        "暂无模板，点击右上角 + 新增",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center),
                    )
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = TemplateManageItems(uiState, onEditTemplate, viewModel, onTemplateSelected),
                )
            }
        }
    }
}

/** A template card with edit and, unless the template is a system or default one, delete. */
@Composable
fun TemplateCard(
    template: PromptTemplate,
    isSelected: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Example: a system template, or an own template marked default, gets edit but no delete; an
    // own template that is not default gets both.
    TemplateListItem(template, isSelected, onClick, onEdit, onDelete, true, !template.isSystem && !template.isDefault)
}

/**
 * One template: name, kind and the start of its prompt; "已选中" when it is the current one. The
 * edit button shows when [showEdit]; delete, when [canDelete], asks for confirmation first.
 */
@Composable
fun TemplateListItem(
    template: PromptTemplate,
    isSelected: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    showEdit: Boolean,
    canDelete: Boolean,
) {
    // Each card keeps its own dialog flag, so opening one card's confirmation leaves the others
    // closed; the flag is lost if the card leaves the list.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // A tap on the card outside its buttons calls onClick; the selected card is drawn in
    // primaryContainer.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        Row(modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // 模板名称为用户或后端内容，不做本地化
                AppText(template.name, style = MaterialTheme.typography.titleMedium, localize = false)
                AppText(
                    if (template.isSystem) "系统模板" else "我的模板",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                // A missing or blank description falls back to the prompt itself, cut to two lines
                // with an ellipsis and not localized, since it is user or backend text.
                AppText(
                    template.description?.takeIf { it.isNotBlank() } ?: template.content,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    localize = false,
                )
                if (isSelected) {
                    AppText("已选中", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
            }
            if (showEdit) {
                IconButton(onClick = onEdit) { TemplateEditIcon(template)() }
            }
            if (canDelete) {
                // Delete only opens the dialog; onDelete is reached solely from the dialog's
                // confirm button through ConfirmDelete.
                IconButton(onClick = OpenDeleteConfirm(showDeleteConfirm), content = ComposableSingletonsTemplateManageScreenKt.`lambda-2`)
            }
        }
    }
    // Dismissing and cancelling both use DismissDeleteConfirm, which is given only the flag, so
    // neither can reach onDelete.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissDeleteConfirm(showDeleteConfirm),
            title = ComposableSingletonsTemplateManageScreenKt.`lambda-7`,
            text = { AppText("确定要删除「${template.name}」模板吗？此操作不可撤销。") },
            confirmButton = {
                TextButton(onClick = ConfirmDelete(onDelete, showDeleteConfirm), content = ComposableSingletonsTemplateManageScreenKt.`lambda-5`)
            },
            dismissButton = {
                TextButton(onClick = DismissDeleteConfirm(showDeleteConfirm), content = ComposableSingletonsTemplateManageScreenKt.`lambda-6`)
            },
        )
    }
}

/** "删除" as the reader's language shows it. */
@Composable
internal fun deleteString(): String = localizedText("删除")

/** "提示词模板" as the reader's language shows it. */
@Composable
internal fun templateFieldLibraryTitle(): String = localizedText("提示词模板")
