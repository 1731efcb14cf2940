/*
 * Holds three stateless pieces of the home screen's recording actions: a prompt to download new
 * recordings, a delete button and the confirmation dialog that follows it. The caller owns all
 * state. In HomeScreen, the delete button closes the rename dialog and sets the file to delete,
 * which brings up the confirmation dialog.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.screens.detail.RecordingDetailScreenLambda40
import com.telvovex.app.presentation.screens.detail.RecordingDetailScreenLambda42
import com.telvovex.app.presentation.screens.detail.RecordingDetailScreenLambda43

/** Offers to download the recordings still marked new ([HomeViewModel.downloadNewRecordings]). */
@Composable
internal fun NewRecordingsPrompt(onClick: () -> Unit) {
    // The 16dp side padding matches the margin HomeScreen gives the recorder card, so the prompt
    // lines up under it.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        AppText("发现新录音，点击下载", style = MaterialTheme.typography.labelLarge)
    }
}

/** The rename dialog's way to delete the recording (after [DeleteRecordingDialog]). */
@Composable
internal fun DeleteRecordingButton(onClick: () -> Unit) {
    // This uses the same content slot as the dialog's confirm button, so both buttons read the
    // same.
    TextButton(onClick = onClick, content = RecordingDetailScreenLambda40)
}

/** Asks before a recording is deleted; [onConfirm] deletes it. */
@Composable
internal fun DeleteRecordingDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as the cancel button.
    // Only the confirm button reaches onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = RecordingDetailScreenLambda42,
        text = RecordingDetailScreenLambda43,
        confirmButton = { TextButton(onClick = onConfirm, content = RecordingDetailScreenLambda40) },
        dismissButton = { TextButton(onClick = onDismiss, content = HomeScreenSlots.lambda_7) }
    )
}
