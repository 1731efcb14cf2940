/*
 * Provides the composable pieces of a recording's transcript list and the intents it launches. The
 * header reads RecordingDetailViewModel's state, shows the status and the three recognition
 * settings, and keeps which dialog is open in saveable flags. Each dialog hands its choice back to
 * the view model through small action objects built with the option and the dialog flag. Segment
 * rows get all their state and callbacks from the caller, and the footer and the invisible marker
 * label the AI content. The intent helpers start system choosers to hand text to another app or
 * share a Markdown file, catching only the case where no activity answers.
 */
package com.telvovex.app.presentation.screens.detail

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovex.app.domain.model.TranscriptionSegment
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.UiTranslator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Log tag for both launch failures below.
 */
private const val TAG = "RecordingDetail"

/**
 * One transcript segment: its start time (a tap plays from there), its speaker (a tap renames) and
 * its text (a double tap edits it in place). The segment being played is highlighted.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TranscriptionSegmentItem(
    segment: TranscriptionSegment,
    isEditing: Boolean,
    editingContent: String,
    onEditingContentChange: (String) -> Unit,
    onSaveEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onConfirm: () -> Unit,
    onEditSpeaker: () -> Unit,
    onEditText: () -> Unit,
    currentPosition: Int,
    isPlaying: Boolean
) {
    // A half-open range. With startTime 1000 and endTime 5000, positions 1000 to 4999 mark this
    // segment, and 5000 belongs to a segment starting there. Nothing is highlighted while paused.
    val isCurrent = isPlaying && currentPosition >= segment.startTime && currentPosition < segment.endTime
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isCurrent) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // translate = false is passed for the time, speaker and content, which are recording
            // data rather than interface wording.
            AppText(
                text = formatPlaybackTime(segment.startTime),
                translate = false,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable(onClick = onConfirm)
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The speaker's tap calls onEditSpeaker.
            AppText(
                text = segment.speaker,
                translate = false,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = onEditSpeaker)
            )
            if (isCurrent) {
                Spacer(modifier = Modifier.width(12.dp))
                AppText("播放中", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
        }
        // While editing, the field shows editingContent from the caller, not segment.content.
        // Cancel and save go back through the callbacks, and nothing is stored here.
        if (isEditing) {
            OutlinedTextField(
                value = editingContent,
                onValueChange = onEditingContentChange,
                modifier = Modifier.fillMaxWidth()
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCancelEdit) { with(RecordingDetailScreenLambda18) { invoke() } }
                IconButton(onClick = onSaveEdit) { SaveIcon() }
            }
        } else {
            // combinedClickable needs a single-tap handler, so NoOpAction fills it: one tap does
            // nothing, and a double tap starts editing.
            AppText(
                text = segment.content,
                translate = false,
                modifier = Modifier.fillMaxWidth().combinedClickable(onClick = NoOpAction, onDoubleClick = onEditText)
            )
        }
    }
}

/**
 * The first item of the transcript: the recording's state, the recognition settings (model,
 * language, hotword table, each chosen in a dialog), the transcribe button with its context dialog,
 * and the button that hands the transcript to an AI app.
 */
@Composable
fun LazyItemScope.RecordingHeaderItem(viewModel: RecordingDetailViewModel, context: Context) {
    // Reading .value here makes this item recompose on every state change.
    val state = viewModel.uiState.collectAsState().value
    // With no recording yet, shows a spinner while loading and otherwise an empty item. The return
    // comes before the rememberSaveable calls, so the dialog flags exist only once a recording is
    // present.
    val recording = state.recordingFile ?: run {
        if (state.isLoading) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
        return
    }
    // rememberSaveable keeps open dialogs and the typed context across configuration changes.
    val showModelDialog = rememberSaveable { mutableStateOf(false) }
    val showLanguageDialog = rememberSaveable { mutableStateOf(false) }
    val showHotwordDialog = rememberSaveable { mutableStateOf(false) }
    val showTranscribeDialog = rememberSaveable { mutableStateOf(false) }
    val recordingContext = rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AppText(recording.cloudSyncStatusText, color = MaterialTheme.colorScheme.primary)
        state.successMessage?.let { AppText(it, style = MaterialTheme.typography.bodySmall) }
        // transcriptionError shows only for the FAILED status; an error left on any other status
        // stays hidden.
        if (recording.transcriptionStatus == TranscriptionStatus.FAILED) {
            recording.transcriptionError?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
        }
        // Shows the option's name, or the raw code when the list lacks it. For example, asrModel x
        // with no option coded x shows x.
        DetailSettingRow(
            "转写模型",
            state.modelOptions.find { it.code == state.asrModel }?.name ?: state.asrModel
        ) { showModelDialog.value = true }
        DetailSettingRow(
            "识别语言",
            state.languageOptions.find { it.code == state.asrLanguage }?.name ?: state.asrLanguage
        ) { showLanguageDialog.value = true }
        // vocabularyId is a string parsed with toLongOrNull, so an id that is not a number never
        // matches. With no match, the default-table text shows.
        DetailSettingRow(
            "热词",
            state.hotwordOptions.find { it.vocabularyId.toLongOrNull() == state.selectedHotwordTableId }?.name
                ?: "使用默认热词表"
        ) { showHotwordDialog.value = true }
        val failed = recording.transcriptionStatus == TranscriptionStatus.FAILED
        // An uploaded recording is transcribed; one still only on the phone waits for its upload.
        if (state.canStartTranscribe || failed) {
            // Disabled while isTranscribing or isStartingTranscribe is set.
            Button(
                onClick = { showTranscribeDialog.value = true },
                enabled = !state.isTranscribing && !state.isStartingTranscribe,
                modifier = Modifier.fillMaxWidth()
            ) {
                AppText("开始将音频转写成文字")
            }
        }
        // The progress row shows only while the status is PROCESSING, independent of the button
        // above.
        if (recording.transcriptionStatus == TranscriptionStatus.PROCESSING) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
                AppText("正在转写中...")
            }
        }
        // Gets the view model and the context it needs to launch the hand-off.
        AiSummaryButtonItem(viewModel, context)
    }

    // Model picker. The row and its radio button each get their own action object, built from the
    // same setter, option and dialog flag.
    if (showModelDialog.value) {
        val onModelChange = SetAsrModelAction(viewModel)
        AlertDialog(
            onDismissRequest = ModelDialogDismissAction(showModelDialog),
            title = { RecordingDetailScreenLambda19.invoke() },
            text = {
                Column {
                    state.modelOptions.forEach { option ->
                        OptionSelectionRow(
                            title = option.name,
                            subtitle = option.description,
                            selected = option.code == state.asrModel,
                            onClick = ModelOptionPickRowAction(onModelChange, option, showModelDialog),
                            onRadioClick = ModelOptionPickAction(onModelChange, option, showModelDialog)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = ModelDialogDismissAction(showModelDialog)) {
                    with(RecordingDetailScreenLambda12) { invoke() }
                }
            }
        )
    }

    // Language picker, built the same way as the model picker but with SetAsrLanguageAction.
    if (showLanguageDialog.value) {
        val onLanguageChange = SetAsrLanguageAction(viewModel)
        AlertDialog(
            onDismissRequest = LanguageDialogDismissAction(showLanguageDialog),
            title = RecordingDetailLambda21.lambda21Content,
            text = {
                Column {
                    state.languageOptions.forEach { option ->
                        OptionSelectionRow(
                            title = option.name,
                            subtitle = option.description,
                            selected = option.code == state.asrLanguage,
                            onClick = LanguageOptionPickRowAction(onLanguageChange, option, showLanguageDialog),
                            onRadioClick = LanguageOptionPickAction(onLanguageChange, option, showLanguageDialog)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = LanguageDialogDismissAction(showLanguageDialog),
                    content = RecordingDetailLambda20.lambda20Content
                )
            }
        )
    }

    // Hotword tables go in a LazyColumn built by HotwordTableListContent from the options, the
    // current id, a selector over the view model and the dialog flag.
    if (showHotwordDialog.value) {
        AlertDialog(
            onDismissRequest = { showHotwordDialog.value = false },
            title = RecordingDetailLambda26.lambda26Content,
            text = {
                LazyColumn(
                    content = HotwordTableListContent(
                        state.hotwordOptions, state.selectedHotwordTableId, HotwordTableSelector(viewModel),
                        showHotwordDialog
                    )
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { showHotwordDialog.value = false },
                    content = RecordingDetailLambda25.lambda25Content
                )
            }
        )
    }

    // The context typed here stays in recordingContext after the dialog closes, so reopening the
    // dialog shows it again.
    if (showTranscribeDialog.value) {
        AlertDialog(
            onDismissRequest = { showTranscribeDialog.value = false },
            title = { AppText("开始将音频转写成文字") },
            text = {
                OutlinedTextField(
                    value = recordingContext.value,
                    onValueChange = EditingContentSetter(recordingContext),
                    label = RecordingDetailLambda28.lambda28Content,
                    placeholder = RecordingDetailLambda29.lambda29Content,
                    supportingText = { OptionalSummaryHint() },
                    minLines = 3
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showTranscribeDialog.value = false
                        // A first transcription goes to the worker (it goes on when the screen is
                        // left); a failed one is started again by hand, at once.
                        if (recording.transcriptionStatus == TranscriptionStatus.FAILED) {
                            // A blank context becomes null for the manual restart.
                            viewModel.startManualTranscribe(recordingContext.value.takeIf { it.isNotBlank() })
                        } else {
                            // On this path the text goes as typed, blank included.
                            TranscribeRecordingAction(viewModel)(recordingContext.value)
                        }
                    },
                    content = RecordingDetailLambda27.lambda27Content
                )
            },
            dismissButton = {
                TextButton(onClick = { showTranscribeDialog.value = false }) { CancelLabel() }
            }
        )
    }
}

/** The last item of the transcript: how to use it, and the marker of AI-generated content. */
@Composable
fun LazyItemScope.RecordingFooterItem(uiState: State<DetailUiState>) {
    // A centred column that stays empty unless there are transcript segments.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        if (uiState.value.transcriptionSegments.isNotEmpty()) {
            with(RecordingDetailScreenLambda16) { invoke() }
            // InvisibleAiMarkerItem gets the State itself, not its current value.
            InvisibleAiMarkerItem(uiState)
        }
    }
}

/** A row of the hotword table dialog: the row and its radio button both choose it. */
@Composable
fun HotwordSelectionRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // The same handler goes to the row and the radio, so either one makes the choice.
    OptionSelectionRow(title, subtitle, selected, onClick, onClick)
}

/** A choice in a dialog: radio button, name and (when not blank) a description. */
@Composable
internal fun OptionSelectionRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    onRadioClick: () -> Unit
) {
    // The whole row is tappable and the radio has its own handler; callers decide whether the two
    // do the same thing.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onRadioClick)
        Spacer(modifier = Modifier.width(8.dp))
        Column {
            AppText(title, style = MaterialTheme.typography.bodyLarge)
            // A blank description adds no line.
            if (subtitle.isNotBlank()) {
                AppText(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** A setting with its current value; a tap opens its choice. */
@Composable
internal fun DetailSettingRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppText(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(modifier = Modifier.width(12.dp))
        // The value takes the rest of the width and is cut to one line.
        AppText(value, modifier = Modifier.weight(1f), maxLines = 1)
    }
}

/**
 * The implicit label of AI-generated content: laid out and read by accessibility services, never
 * drawn. [updatedAt] (millis; 0 when unknown) is when the content was last written.
 */
@Composable
fun InvisibleAiMarker(updatedAt: Long) {
    // alpha 0 still measures and places the texts and keeps them in the semantics tree, so they
    // take up space while invisible.
    Column(modifier = Modifier.alpha(0f)) {
        AppText("内容由AI生成", style = MaterialTheme.typography.labelSmall)
        // An updatedAt of 0 or less leaves out the time line.
        if (updatedAt > 0) {
            // Formatted in the device's default time zone and locale, with a new formatter built
            // on each composition.
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(updatedAt))
            AppText("生成于 $time", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Hands [text] to an app the user picks (an AI assistant) as plain text. */
fun launchAISummaryIntent(context: Context, text: String) {
    // The chooser lets the user pick an app each time, and its title is passed through
    // UiTranslator.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    val chooser = Intent.createChooser(send, UiTranslator.translate(context, "选择AI应用进行总结"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only ActivityNotFoundException is caught. In that case the text goes nowhere and only a log
    // line remains.
    try {
        context.startActivity(chooser)
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "没有可接收文本的应用: ${e.message}")
    }
}

/**
 * Shares the Markdown file at [uri] (a FileProvider uri) through the system share sheet titled
 * [title]; false when no share sheet could be started.
 */
fun shareTextFile(context: Context, uri: Uri, title: String): Boolean {
    // EXTRA_STREAM with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
    // uri.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/markdown"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // True means the chooser started, not that anything was shared.
    return try {
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "分享文件失败: ${e.message}")
        false
    }
}

/** Tells the user in the snackbar that a share did not start. */
suspend fun showShareFailure(snackbarHostState: SnackbarHostState, message: String) {
    // showSnackbar suspends until the snackbar is dismissed, so the calling coroutine waits that
    // long.
    snackbarHostState.showSnackbar(message)
}
