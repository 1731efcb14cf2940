/*
 * Shows one recording in detail, with a transcript tab, a summary tab, a player bar and dialogs
 * for editing the title, editing a speaker and deleting. The top-level composable loads the
 * recording by id and collects the view model's DetailUiState. It passes that State, with many
 * remembered MutableState holders, to helper composables and action objects, so dialog fields
 * write into the holders and confirm actions hand them to the view model. The player bar and the
 * transcript tab share currentPreviewPosition: a drag writes it, the transcript scrolls to follow
 * it, and the end of the drag seeks and resets it to -1. formatPlaybackTime turns seconds into the
 * clock text shown in the bar.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionSegment
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.UiTranslator
import com.telvovex.app.presentation.localization.localizedText
import kotlin.math.roundToInt

/** The two tabs of the recording detail screen. */
enum class DetailTab { TRANSCRIPTION, SUMMARY }

/**
 * 录音详情：顶栏（标题、返回、菜单：改标题 / 分享转写 / 分享总结 / 分享录音 / 删除），转写与总结两个
 * Tab，底部播放条。转写 Tab 是一个 LazyColumn（录音信息与转写设置、分段、页脚）；总结 Tab 可选模板与
 * 模型、生成总结、双击编辑。view model 的错误信息在 snackbar 中显示一次后清除。
 */
@Composable
fun RecordingDetailScreen(
    recordingId: Long,
    onBackClick: () -> Unit,
    viewModel: RecordingDetailViewModel = hiltViewModel()
) {
    // The context is used to translate error messages and is handed to the notification permission
    // collector.
    val context = LocalContext.current
    // The State itself, not its value, is passed down, so each helper reads .value where it needs
    // it and recomposes when the state changes.
    val uiState = viewModel.uiState.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    // These holders use plain remember, not rememberSaveable, so they return to their initial
    // values (the transcription tab, closed dialogs, empty text) when the activity is recreated.
    val selectedTab = remember { mutableStateOf(DetailTab.TRANSCRIPTION) }
    val showMenu = remember { mutableStateOf(false) }
    val editingTitle = remember { mutableStateOf("") }
    val showTitleEditDialog = remember { mutableStateOf(false) }
    val editingContent = remember { mutableStateOf("") }
    val editingSegmentId = remember { mutableStateOf<Long?>(null) }
    val editingSegment = remember { mutableStateOf<TranscriptionSegment?>(null) }
    val editingSpeaker = remember { mutableStateOf("") }
    val editingSpeakerNewName = remember { mutableStateOf("") }
    val showSpeakerEditDialog = remember { mutableStateOf(false) }
    val syncSameSpeaker = remember { mutableStateOf(true) }
    // The seek bar's position while it is dragged; -1 when it is not.
    val currentPreviewPosition = remember { mutableStateOf(-1) }

    // These strings are resolved here in composition and passed as plain strings to the top bar
    // actions.
    val transcriptShareTitle = localizedText("分享转写结果")
    val summaryShareTitle = localizedText("分享总结结果")
    val shareFailureMessage = localizedText("分享失败，请重试")

    // Keyed on recordingId, so the load runs once for each id, not on every recomposition.
    LaunchedEffect(recordingId) {
        viewModel.loadRecording(recordingId)
    }

    // The launcher has to be registered during composition; the collector below gets it so that it
    // can launch a request when the view model asks for one.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionResult
    )
    // Keyed on the view model, so collection runs as long as this screen keeps the same view
    // model, and each emitted request goes to NotificationPermissionCollector.
    LaunchedEffect(viewModel) {
        viewModel.notificationPermissionRequests.collect(
            NotificationPermissionCollector(context, notificationPermissionLauncher)
        )
    }

    val errorMessage = uiState.value.errorMessage
    // showSnackbar suspends until the snackbar is gone, so clearError runs only after the message
    // was shown. If a new message arrives first, the effect restarts and shows that one instead.
    // Clearing to null restarts the effect, which then does nothing.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null) {
            snackbarHostState.showSnackbar(UiTranslator.translate(context, errorMessage))
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DetailTitleContent(uiState) },
                navigationIcon = { IconButton(onClick = onBackClick, content = RecordingDetailScreenLambda5) },
                actions = {
                    RecordingDetailTopBarActions(
                        showMenu, uiState, editingTitle, showTitleEditDialog, viewModel, context,
                        transcriptShareTitle, coroutineScope, snackbarHostState, shareFailureMessage,
                        summaryShareTitle
                    )(this)
                }
            )
        },
        bottomBar = { PlayerBar(viewModel, uiState, currentPreviewPosition) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The indicator position is the enum ordinal (TRANSCRIPTION 0, SUMMARY 1), so
            // reordering DetailTab moves the selected indicator.
            TabRow(selectedTabIndex = selectedTab.value.ordinal) {
                TabsContent(selectedTab)
            }
            // Effects declared inside this branch exist only while the transcription tab is shown,
            // so switching to the summary tab cancels the auto-scroll.
            when (selectedTab.value) {
                DetailTab.TRANSCRIPTION -> {
                    // This restarts whenever the playback position or the playing flag changes,
                    // and scrolls the list toward the segment for the current state.
                    LaunchedEffect(uiState.value.currentPosition, uiState.value.isPlaying) {
                        scrollToCurrentSegment(listState, uiState)
                    }
                    // This follows the seek-bar drag: it restarts on every preview change,
                    // including the reset to -1 when the drag ends.
                    LaunchedEffect(currentPreviewPosition.value) {
                        ScrollToPreviewSegment(listState, currentPreviewPosition, uiState).scrollToPreviewSegment()
                    }
                    // RecordingDetailLazyContent receives the editing holders, including those for
                    // the speaker dialog, so rows in the list can fill them and set
                    // showSpeakerEditDialog to open the dialog below.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        content = RecordingDetailLazyContent(
                            viewModel, context, uiState, editingContent, editingSegmentId,
                            editingSegment, editingSpeaker, editingSpeakerNewName, showSpeakerEditDialog
                        )
                    )
                }
                DetailTab.SUMMARY -> SummaryTabContent(viewModel, uiState)
            }
        }
    }

    // editingTitle is also passed to the top bar actions, so the menu and this text field share
    // the same holder.
    if (showTitleEditDialog.value) {
        AlertDialog(
            onDismissRequest = DismissTitleDialogAction(showTitleEditDialog),
            title = RecordingDetailLambda23.lambda23Content,
            text = {
                OutlinedTextField(
                    value = editingTitle.value,
                    onValueChange = EditingTitleSetter(editingTitle),
                    label = { TitleLabel() },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = UpdateTitleAction(viewModel, editingTitle, showTitleEditDialog)) {
                    with(RecordingDetailScreenLambda1) { invoke() }
                }
            },
            dismissButton = {
                TextButton(onClick = DismissTitleDialogAction(showTitleEditDialog)) { CancelLabel() }
            }
        )
    }

    // The speaker dialog reads the current name from editingSpeaker, takes a new name and the sync
    // flag, and passes all of them, with editingSegment, to ConfirmSpeakerEditAction.
    // syncSameSpeaker starts as true.
    if (showSpeakerEditDialog.value) {
        AlertDialog(
            onDismissRequest = DismissSpeakerEditDialogAction(showSpeakerEditDialog),
            title = RecordingDetailLambda3.lambda3Content,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppText("当前发言者: ${editingSpeaker.value}")
                    OutlinedTextField(
                        value = editingSpeakerNewName.value,
                        onValueChange = SpeakerNewNameChangeHandler(editingSpeakerNewName),
                        label = { NewNameLabel() },
                        singleLine = true
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = syncSameSpeaker.value,
                            onCheckedChange = SyncSameSpeakerChangeHandler(syncSameSpeaker)
                        )
                        AppText("同步修改所有同名发言者")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = ConfirmSpeakerEditAction(
                        viewModel, editingSpeakerNewName, editingSpeaker, syncSameSpeaker,
                        editingSegment, showSpeakerEditDialog
                    ),
                    content = RecordingDetailScreenLambda44
                )
            },
            dismissButton = {
                TextButton(
                    onClick = DismissSpeakerEditDialogAction(showSpeakerEditDialog),
                    content = RecordingDetailLambda2.lambda2Content
                )
            }
        )
    }

    // Unlike the other dialogs, this one is driven by the view model's showDeleteDialog flag.
    // Dismissing and Cancel both go through HideDeleteDialogAction, and the confirm action is also
    // given onBackClick.
    if (uiState.value.showDeleteDialog) {
        AlertDialog(
            onDismissRequest = HideDeleteDialogAction(viewModel),
            title = RecordingDetailScreenLambda42,
            text = RecordingDetailScreenLambda43,
            confirmButton = {
                TextButton(
                    onClick = DeleteRecordingAction(viewModel, onBackClick),
                    content = RecordingDetailScreenLambda40
                )
            },
            dismissButton = {
                TextButton(onClick = HideDeleteDialogAction(viewModel), content = RecordingDetailScreenLambda41)
            }
        )
    }
}

/**
 * Seek bar, position / length, speed and play / pause. Dragging only moves the preview position
 * (the transcript follows it); the player seeks when the drag ends.
 */
@Composable
private fun PlayerBar(
    viewModel: RecordingDetailViewModel,
    uiState: State<DetailUiState>,
    currentPreviewPosition: MutableState<Int>
) {
    val state = uiState.value
    // isNullOrBlank is true for a null recordingFile or a null path too, so in those cases every
    // control stays disabled.
    val playable = !state.recordingFile?.filePath.isNullOrBlank()
    // The player's own duration is used when it is positive, otherwise the stored duration,
    // otherwise 0. For example, playbackDuration 0 and a stored 95 give 95.
    val duration = state.playbackDuration.takeIf { it > 0 } ?: state.recordingFile?.duration ?: 0
    // While dragging, the preview is shown instead of the player position: with a preview of 40
    // and the player at 12, the label reads 0:40.
    val shownPosition = currentPreviewPosition.value.takeIf { it >= 0 } ?: state.currentPosition
    val updatePreview = UpdatePreviewPosition(currentPreviewPosition)
    Surface(tonalElevation = 3.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The value is clamped into 0..duration, and the range end is at least 1, so a
            // duration of 0 still gives a valid 0..1 range with the thumb at 0.
            Slider(
                value = shownPosition.coerceIn(0, duration).toFloat(),
                onValueChange = if (playable) { value -> updatePreview(value.roundToInt()) } else IgnoreFloatChange,
                onValueChangeFinished = {
                    if (currentPreviewPosition.value >= 0) {
                        SeekToAction(viewModel)(currentPreviewPosition.value)
                        currentPreviewPosition.value = -1
                    }
                },
                valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
                enabled = playable
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText(formatPlaybackTime(shownPosition), translate = false)
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::cyclePlaybackSpeed, enabled = playable) {
                    // The speed is shown untranslated as its value followed by x.
                    AppText("${state.playbackSpeed}x", translate = false)
                }
                IconButton(onClick = TogglePlayPause(viewModel), enabled = playable) {
                    // The icon and its spoken description both switch on isPlaying.
                    Icon(
                        imageVector = if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = localizedText(if (state.isPlaying) "暂停" else "播放")
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                AppText(formatPlaybackTime(duration), translate = false)
            }
        }
    }
}

/**
 * The summary tab: template and model choice, generate (again), and the summary itself, which a
 * double tap opens for editing.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SummaryTabContent(viewModel: RecordingDetailViewModel, uiState: State<DetailUiState>) {
    val state = uiState.value
    // Nothing is drawn until the recording has loaded, and the holders below are not created until
    // then.
    val recording = state.recordingFile ?: return
    // rememberSaveable keeps the open dialogs and a half-finished summary edit across activity
    // recreation.
    val showTemplateDialog = rememberSaveable { mutableStateOf(false) }
    val showSummaryModelDialog = rememberSaveable { mutableStateOf(false) }
    val isEditing = rememberSaveable { mutableStateOf(false) }
    val editingContent = rememberSaveable { mutableStateOf("") }
    val summary = recording.summaryContent.orEmpty()
    val transcribed = recording.transcriptionStatus == TranscriptionStatus.COMPLETED
    // Either the view model's flag or a stored PROCESSING status counts as summarizing, so the
    // button stays disabled in both cases.
    val summarizing = state.isSummarizing || recording.summaryStatus == SummaryStatus.PROCESSING

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DetailSettingRow("总结提示词模板", state.currentTemplateName) { showTemplateDialog.value = true }
        DetailSettingRow(
            "总结AI模型",
            state.summaryModelOptions.find { it.code == state.summaryModel }?.name ?: state.summaryModel
        ) { showSummaryModelDialog.value = true }
        // A summary that is there already is kept (summarize only syncs it): the button makes the
        // first one, or one again after a failure.
        if (summary.isBlank()) {
            // The button is enabled only after transcription has completed and while no summary is
            // being generated.
            Button(
                onClick = SummarizeAction(viewModel),
                enabled = transcribed && !summarizing,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label changes to retry only when the stored status is FAILED.
                if (recording.summaryStatus == SummaryStatus.FAILED) RetryLabel() else GenerateSummaryLabel()
            }
        }
        // The first matching case wins. For example, a recording that is not yet transcribed and
        // whose summary status is FAILED shows the transcribe-first hint.
        val hint = when {
            !transcribed -> "请先完成转写后再生成总结"
            summarizing -> "正在生成总结..."
            recording.summaryStatus == SummaryStatus.FAILED -> "总结生成失败，转写完成后可手动生成总结"
            summary.isBlank() -> "转写已完成，选择提示词模板后生成总结"
            else -> null
        }
        hint?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Edit mode takes precedence over showing the summary, even when the summary is not blank.
        if (isEditing.value) {
            OutlinedTextField(
                value = editingContent.value,
                onValueChange = SummaryEditingContentChange(editingContent),
                label = { AppText("编辑总结") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Cancel only clears isEditing; editingContent is left as it is.
                TextButton(onClick = { isEditing.value = false }) {
                    with(RecordingDetailScreenLambda12) { invoke() }
                }
                // Saving goes through SummaryUpdater wrapped around the view model, with the
                // edited text and the edit flag.
                TextButton(onClick = SummaryEditSave(SummaryUpdater(viewModel), editingContent, isEditing)) {
                    with(RecordingDetailScreenLambda1) { invoke() }
                }
            }
        } else if (summary.isNotBlank()) {
            // The summary is shown untranslated. A single click runs SummaryEditNoOp, and a double
            // tap hands the current summary to StartSummaryEdit along with the edit holders.
            AppText(
                text = summary,
                translate = false,
                modifier = Modifier.fillMaxWidth().combinedClickable(
                    onClick = SummaryEditNoOp,
                    onDoubleClick = StartSummaryEdit(summary, isEditing, editingContent)
                )
            )
            AppText(
                "双击总结内容可编辑修改",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall
            )
            // InvisibleAiMarker is given the recording's updatedAt.
            InvisibleAiMarker(recording.updatedAt)
        }
    }

    // The template list is built from the options, a selector bound to the view model, the dialog
    // flag and the current template id. The confirm button only dismisses the dialog.
    if (showTemplateDialog.value) {
        AlertDialog(
            onDismissRequest = TemplateDialogDismiss(showTemplateDialog),
            title = RecordingDetailLambda24.lambda24Content,
            text = {
                LazyColumn(
                    content = TemplateOptionsLazyList(
                        state.templateOptions, TemplateSelector(viewModel), showTemplateDialog,
                        state.currentTemplateId
                    )
                )
            },
            confirmButton = {
                TextButton(
                    onClick = TemplateDialogDismiss(showTemplateDialog),
                    content = RecordingDetailLambda22.lambda22Content
                )
            }
        )
    }

    if (showSummaryModelDialog.value) {
        // A single selector is shared by the row click and the radio click of every option.
        val onSummaryModelChange = SummaryModelSelector(viewModel)
        AlertDialog(
            onDismissRequest = SummaryModelDialogDismiss(showSummaryModelDialog),
            title = { SummaryModelLabel() },
            text = {
                Column {
                    // One row is shown for each model option, and it is marked selected when its
                    // code equals state.summaryModel.
                    state.summaryModelOptions.forEach { option ->
                        OptionSelectionRow(
                            title = option.name,
                            subtitle = option.description,
                            selected = option.code == state.summaryModel,
                            onClick = SummaryModelOptionClick(onSummaryModelChange, option, showSummaryModelDialog),
                            onRadioClick = SummaryModelOptionRadioClick(onSummaryModelChange, option, showSummaryModelDialog)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = SummaryModelDialogDismiss(showSummaryModelDialog)) { CancelOptionLabel() }
            }
        )
    }
}

/** 83 → "1:23"; 3735 → "1:02:15". */
internal fun formatPlaybackTime(seconds: Int): String {
    // Integer division splits the seconds: 600 gives h 0, m 10, s 0, which yields "10:00".
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // Hours appear only when non-zero, and minutes are zero-padded only after hours: 59 gives
    // "0:59", while 3660 gives "1:01:00".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
