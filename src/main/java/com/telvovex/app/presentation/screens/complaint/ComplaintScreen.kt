/*
 * Shows the user's complaints as a paged list, with a form dialog for filing a new one and a
 * dialog for one report's details. ComplaintScreen reads ComplaintViewModel.uiState and turns each
 * user action into a view model call, so this code only draws state and holds no data of its own.
 * The form dialog is the one exception: it keeps the typed fields itself until submit builds a
 * ComplaintSubmission. One-off events, the error message and the submit-success flag, are shown in
 * a snackbar and then cleared through the view model so they do not show twice. Fixed labels go
 * through AppText or localizedText for translation, while case numbers, contacts, accounts and
 * times pass translate = false.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.domain.model.ComplaintCategory
import com.telvovex.app.domain.model.ComplaintReport
import com.telvovex.app.domain.model.ComplaintStatus
import com.telvovex.app.domain.model.ComplaintSubmission
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComplaintScreen(
    onBackClick: () -> Unit,
    viewModel: ComplaintViewModel = hiltViewModel()
) {
    // Each new uiState emission recomposes the screen, so every branch below reflects the latest
    // state.
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved here, in composable scope, because the LaunchedEffect block below is not composable
    // and cannot call localizedText.
    val submitSuccess = localizedText("投诉提交成功")

    // The Unit key runs this once when the screen enters composition. It skips the fetch when the
    // view model already holds reports, so the existing list is not reloaded.
    LaunchedEffect(Unit) {
        if (state.reports.isEmpty()) viewModel.loadComplaints()
    }
    // Keyed on the message itself. showSnackbar suspends until the snackbar goes away, and
    // clearError then sets the message back to null. That restarts this effect with nothing to
    // show, and it also lets the same text appear again if it is reported later.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }
    // Same pattern as the error effect. clearSubmitSuccess resets the flag so the success snackbar
    // is not shown again on later recompositions.
    LaunchedEffect(state.submitSucceeded) {
        if (state.submitSucceeded) {
            snackbarHostState.showSnackbar(submitSuccess)
            viewModel.clearSubmitSuccess()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppText("投诉与举报") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = localizedText("返回"))
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::loadComplaints) {
                        Icon(Icons.Default.Refresh, contentDescription = localizedText("刷新"))
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = viewModel::openSubmitForm,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { AppText("提交投诉") }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters. The spinner replaces content only when nothing is loaded yet,
            // so a refresh with reports present keeps the list on screen. The empty state appears
            // only once loading has finished with no reports.
            when {
                state.isLoading && state.reports.isEmpty() -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                state.reports.isEmpty() -> {
                    EmptyComplaints(
                        onSubmitClick = viewModel::openSubmitForm,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keys are report ids. LazyColumn throws if two items share a key, so the
                        // list must not contain duplicate ids.
                        items(state.reports, key = { it.id }) { report ->
                            ComplaintCard(report, onClick = { viewModel.loadDetail(report.id) })
                        }
                        // Composed once the list is scrolled to its end: loads the next page.
                        if (state.currentPage < state.totalPages && !state.isLoadingMore) {
                            // This trailing item exists only while more pages remain and no page
                            // is loading. When loadNextPage sets isLoadingMore, the item is
                            // removed. Once that page arrives, the item is added again and fires
                            // again when it next scrolls into view.
                            item { LaunchedEffect(Unit) { viewModel.loadNextPage() } }
                        }
                    }
                }
            }

            // A translucent scrim covers the whole content area while one report's detail is being
            // fetched by loadDetail.
            if (state.isDetailLoading) {
                Surface(
                    Modifier.fillMaxSize().clickable(enabled = false) {},
                    color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.25f)
                ) {
                    Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
            }
        }
    }

    // Both dialogs are placed outside the Scaffold and are driven only by state flags. Hiding the
    // form, through closeSubmitForm or a state change after submit, is what removes it from
    // composition.
    if (state.isSubmitFormVisible) {
        SubmitComplaintDialog(
            isSubmitting = state.isSubmitting,
            onDismiss = viewModel::closeSubmitForm,
            onSubmit = viewModel::submit
        )
    }
    // The detail dialog stays up while selectedReport is non-null. closeDetail is expected to
    // clear it.
    state.selectedReport?.let { report ->
        ComplaintDetailDialog(report, onDismiss = viewModel::closeDetail)
    }
}

@Composable
private fun EmptyComplaints(onSubmitClick: () -> Unit, modifier: Modifier = Modifier) {
    // The empty state offers the same openSubmitForm action as the floating button.
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppText("暂无投诉记录", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        AppText(
            "如遇账号、隐私、内容或服务问题，可提交投诉并在这里查看处理进度。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Button(onClick = onSubmitClick) {
            AppText("提交投诉")
        }
    }
}

@Composable
private fun ComplaintCard(report: ComplaintReport, onClick: () -> Unit) {
    // Localized ahead of time because it is joined into the footer string at 226. That string is
    // passed with translate = false, so only the category part is translated.
    val localizedCategory = localizedText(categoryLabel(report.category))
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes the title take the space the badge leaves and shorten with an
                // ellipsis, which keeps the status badge visible on long titles.
                AppText(
                    report.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.size(8.dp))
                ComplaintStatusBadge(report.status)
            }
            // The case number is shown verbatim, without translation.
            AppText(
                report.caseNo,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                translate = false
            )
            // The description is capped at two lines on the card; the full text is in the detail
            // dialog.
            AppText(
                report.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            AppText(
                "$localizedCategory · ${report.receivedAt.toDisplayDateTime()}",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
                translate = false
            )
        }
    }
}

@Composable
private fun ComplaintStatusBadge(status: ComplaintStatus) {
    // The when covers every ComplaintStatus, so adding a status fails to compile until a label and
    // color are given here. CLOSED uses a fixed color rather than a theme color.
    val (label, color) = when (status) {
        ComplaintStatus.PENDING -> "待处理" to MaterialTheme.colorScheme.tertiary
        ComplaintStatus.PROCESSING -> "处理中" to MaterialTheme.colorScheme.primary
        ComplaintStatus.CLOSED -> "已结案" to Color(0xFF2E7D32)
    }
    // The badge background is the same color at 12% alpha, so the fill and the text share one hue.
    Surface(color = color.copy(alpha = 0.12f), shape = MaterialTheme.shapes.small) {
        AppText(
            label,
            color = color,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubmitComplaintDialog(
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (ComplaintSubmission) -> Unit
) {
    // These fields are remembered inside the dialog, so they last only while it is shown. Closing
    // and reopening the form starts over with blank fields and SERVICE as the category.
    var category by remember { mutableStateOf(ComplaintCategory.SERVICE) }
    var expanded by remember { mutableStateOf(false) }
    var complainantName by remember { mutableStateOf("") }
    var complainantContact by remember { mutableStateOf("") }
    var subjectAccount by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var evidenceDescription by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText("提交投诉") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    // The field is read-only and only shows the chosen category's localized label.
                    // menuAnchor ties the dropdown's position to it.
                    OutlinedTextField(
                        value = localizedText(categoryLabel(category)),
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        label = { AppText("投诉类型") },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                        }
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // Every ComplaintCategory entry is listed, in declaration order.
                        ComplaintCategory.entries.forEach { item ->
                            DropdownMenuItem(
                                text = { AppText(localizedText(categoryLabel(item))) },
                                onClick = {
                                    category = item
                                    expanded = false
                                }
                            )
                        }
                    }
                }
                // required only adds an asterisk to the label. Submission is actually gated by the
                // confirm button's enabled condition, which checks title and description.
                ComplaintTextField(title, { title = it }, "投诉标题", maxLength = 200, required = true)
                ComplaintTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = "投诉内容",
                    maxLength = 10_000,
                    required = true,
                    minLines = 4
                )
                // The optional fields have no effect on whether the form can be submitted.
                ComplaintTextField(complainantName, { complainantName = it }, "投诉人姓名", maxLength = 100)
                ComplaintTextField(complainantContact, { complainantContact = it }, "联系方式", maxLength = 200)
                ComplaintTextField(subjectAccount, { subjectAccount = it }, "涉及账号", maxLength = 200)
                ComplaintTextField(
                    value = evidenceDescription,
                    onValueChange = { evidenceDescription = it },
                    label = "证据说明",
                    maxLength = 5_000,
                    minLines = 2
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && description.isNotBlank() && !isSubmitting,
                onClick = {
                    onSubmit(
                        ComplaintSubmission(
                            category = category,
                            title = title.trim(),
                            description = description.trim(),
                            complainantName = complainantName.trim().ifBlank { null },
                            complainantContact = complainantContact.trim().ifBlank { null },
                            subjectAccount = subjectAccount.trim().ifBlank { null },
                            evidenceDescription = evidenceDescription.trim().ifBlank { null }
                        )
                    )
                }
            ) {
                // While isSubmitting is true, the confirm button is disabled and its label changes
                // to the in-progress text. The dialog itself stays open until the view model hides
                // it.
                AppText(if (isSubmitting) "提交中" else "提交")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                AppText("取消")
            }
        }
    )
}

@Composable
private fun ComplaintTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    maxLength: Int,
    required: Boolean = false,
    minLines: Int = 1
) {
    // An edit that would exceed maxLength is dropped whole, not cut down. For example, with
    // maxLength 200 and 195 characters entered, pasting 10 more gives 205, so the field stays at
    // 195 and the counter reads 195/200. Length counts UTF-16 chars.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= maxLength) onValueChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { AppText(if (required) "$label *" else label) },
        supportingText = { AppText("${value.length}/$maxLength", translate = false) },
        singleLine = false,
        minLines = minLines
    )
}

@Composable
private fun ComplaintDetailDialog(report: ComplaintReport, onDismiss: () -> Unit) {
    // This dialog only displays data. Its single button and any outside dismissal both call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppText("投诉详情")
                ComplaintStatusBadge(report.status)
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Identifiers, contacts, accounts and timestamps are shown as stored. The category
                // label and free text go through translation.
                DetailField("投诉编号", report.caseNo, translateValue = false)
                DetailField("投诉类型", categoryLabel(report.category))
                DetailField("投诉标题", report.title)
                DetailField("投诉内容", report.description)
                // Optional report fields get a row only when non-null, so a report still pending
                // shows no action, resolution or closing time.
                report.evidenceDescription?.let { DetailField("证据说明", it) }
                report.complainantContact?.let { DetailField("联系方式", it, translateValue = false) }
                report.subjectAccount?.let { DetailField("涉及账号", it, translateValue = false) }
                DetailField("提交时间", report.receivedAt.toDisplayDateTime(), translateValue = false)
                // dueAt is formatted the same way as receivedAt. A missing or blank value shows
                // "-".
                DetailField("处理时限", report.dueAt.toDisplayDateTime(), translateValue = false)
                report.actionTaken?.let { DetailField("处置措施", it) }
                report.resolution?.let { DetailField("处理结论", it) }
                report.closedAt?.let { DetailField("结案时间", it.toDisplayDateTime(), translateValue = false) }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                AppText("关闭")
            }
        }
    )
}

@Composable
private fun DetailField(label: String, value: String, translateValue: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        AppText(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        AppText(value, style = MaterialTheme.typography.bodyMedium, translate = translateValue)
    }
}

/**
 * Returns a source-language label that callers pass to localizedText or AppText for translation.
 * The when covers every category, so a new ComplaintCategory entry fails to compile until it is
 * mapped here.
 */
internal fun categoryLabel(category: ComplaintCategory): String = when (category) {
    ComplaintCategory.ACCOUNT_SECURITY -> "账号安全"
    ComplaintCategory.HARMFUL_CONTENT -> "有害内容"
    ComplaintCategory.PRIVACY -> "隐私问题"
    ComplaintCategory.INFRINGEMENT -> "侵权问题"
    ComplaintCategory.SERVICE -> "服务问题"
    ComplaintCategory.OTHER -> "其他"
}

// ISO date-time shown as "yyyy-MM-dd HH:mm"; "-" when missing
private fun String?.toDisplayDateTime(): String {
    // Null, empty or whitespace-only input yields the placeholder, so optional times can be passed
    // straight in.
    if (isNullOrBlank()) return "-"
    // No parsing is done: every 'T' becomes a space and the first 16 characters are kept. For
    // example, "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm", which drops the seconds and any
    // zone suffix without applying an offset. Shorter input is returned whole.
    return replace('T', ' ').take(16)
}
