/*
 * Draws the detail screen's top-bar actions as a composable lambda object: an icon button opens a
 * dropdown menu of five items for renaming, sharing the transcript, sharing the summary, sharing
 * the recording and deleting. The menu's visibility lives in the shared showMenu state. The
 * summary, recording and delete items set it to false before doing their work. Title edits,
 * sharing and deletion go through the passed-in state holders and view model.
 */
package com.telvovex.app.presentation.screens.detail

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// TopBar 的操作区：菜单按钮及其下拉菜单（编辑标题、分享转录、分享摘要、分享录音、删除）。
internal class RecordingDetailTopBarActions(
    private val showMenu: MutableState<Boolean>,
    private val uiState: State<DetailUiState>,
    private val editingTitle: MutableState<String>,
    private val showTitleEditDialog: MutableState<Boolean>,
    private val viewModel: RecordingDetailViewModel,
    private val context: Context,
    private val transcriptShareTitle: String,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val shareFailureMessage: String,
    private val summaryShareTitle: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The action is remembered with showMenu as its key, so recompositions reuse one instance
        // while the state holder stays the same.
        IconButton(onClick = remember(showMenu) { OpenMenuAction(showMenu) }) {
            RecordingDetailScreenLambda6()
        }
        // Because expanded reads showMenu.value, any action that sets it to false collapses the
        // menu on the next recomposition.
        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = remember(showMenu) { CloseMenuAction(showMenu) }
        ) {
            DropdownMenuItem(
                text = { RecordingDetailScreenLambda7() },
                onClick = remember(showMenu, uiState, editingTitle, showTitleEditDialog) {
                    // A new RenameTitleAction is built only when one of its four state holders
                    // changes.
                    RenameTitleAction(
                        showMenu = showMenu,
                        uiState = uiState,
                        editingTitle = editingTitle,
                        showTitleEditDialog = showTitleEditDialog
                    )
                }
            )
            // Unlike the menu and rename actions, this action is not remembered, so a new instance
            // is built on every recomposition.
            DropdownMenuItem(
                text = { RecordingDetailScreenLambda8() },
                onClick = ShareTranscriptAction(
                    viewModel = viewModel,
                    context = context,
                    transcriptShareTitle = transcriptShareTitle,
                    coroutineScope = coroutineScope,
                    showMenu = showMenu,
                    snackbarHostState = snackbarHostState,
                    shareFailureMessage = shareFailureMessage
                )
            )
            // This item is enabled only when summaryContent is non-null and not blank; a summary
            // of only spaces keeps it disabled.
            DropdownMenuItem(
                text = { RecordingDetailScreenLambda9() },
                onClick = {
                    showMenu.value = false
                    val uri = viewModel.shareSummaryAsFile()
                    if (uri != null) {
                        // If viewModel.shareSummaryAsFile returns a null uri, nothing happens. If
                        // shareTextFile returns false, the failure snackbar is shown from a
                        // coroutine on coroutineScope.
                        val shared = shareTextFile(context, uri, summaryShareTitle)
                        if (!shared) coroutineScope.launch { showShareFailure(snackbarHostState, shareFailureMessage) }
                    }
                },
                enabled = !uiState.value.recordingFile?.summaryContent.isNullOrBlank()
            )
            DropdownMenuItem(
                text = { RecordingDetailScreenLambda10.invoke() },
                onClick = {
                    showMenu.value = false
                    coroutineScope.launch {
                        // The recording is fetched inside the launched coroutine. A null uri ends
                        // silently, with no snackbar.
                        val uri = viewModel.shareRecordingAsFile()
                        if (uri != null) {
                            val shareIntent = Intent().apply {
                                action = Intent.ACTION_SEND
                                putExtra(Intent.EXTRA_STREAM, uri)
                                type = "audio/*"
                            }
                            val chooser = Intent.createChooser(shareIntent, "分享录音文件")
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is
                            // not an Activity.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(chooser)
                        }
                    }
                }
            )
            // This item only closes the menu and calls viewModel.showDeleteDialog; any deletion
            // happens outside this class.
            DropdownMenuItem(
                text = { RecordingDetailScreenLambda11.invoke() },
                onClick = {
                    showMenu.value = false
                    viewModel.showDeleteDialog()
                }
            )
        }
    }
}
