/*
 * Renders one hotword table as a card with a delete confirmation that belongs to the row itself.
 * The caller provides the table data, a loading flag and three callbacks; this composable keeps
 * only the flag that shows the dialog. A table counts as default only when isDefault equals 1, and
 * that check both shows the badge and hides the set-default button. The dialog is composed after
 * the card, and only it can call onDelete.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.data.backend.BackendHotwordTable
import com.telvovex.app.presentation.localization.AppText

/**
 * One hotword table in the management list: its name (with a "默认" badge for the default table),
 * description and word count, and actions to set it as default, edit it and delete it. Deleting asks
 * for confirmation first; [onDelete] runs only when the dialog is confirmed.
 */
@Composable
fun HotwordTableListItem(
    table: BackendHotwordTable,
    isLoading: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSetDefault: () -> Unit,
) {
    // The flag is remembered per row, so each row's dialog opens independently. It resets if the
    // row leaves composition.
    val showDeleteConfirm = remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppText(table.name, style = MaterialTheme.typography.titleMedium, translate = false)
                    // Only a value of exactly 1 counts as default. Any other value shows no badge
                    // and keeps the star button.
                    if (table.isDefault == 1) {
                        AppText("默认", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    }
                }
                // A null or blank description adds no line at all.
                table.description?.takeIf { it.isNotBlank() }?.let {
                    AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, translate = false)
                }
                // hotWordCount is what the list endpoint reports; the words themselves may be left out.
                AppText(
                    "${table.hotWordCount ?: table.hotWords.orEmpty().size} 个热词",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The default table has nothing to set.
            if (table.isDefault != 1) {
                // All three buttons are disabled while isLoading is true, so no second action can
                // start during a pending one.
                IconButton(onClick = onSetDefault, enabled = !isLoading) { HotwordManageStarIcon() }
            }
            IconButton(onClick = onEdit, enabled = !isLoading) { HotwordManageEditIcon() }
            // The delete icon only opens the dialog; onDelete waits for the confirm button.
            IconButton(onClick = HotwordShowDeleteConfirm(showDeleteConfirm), enabled = !isLoading) { HotwordManageDeleteIcon() }
        }
    }

    // The dialog text includes the table's name so the user can see which table is being deleted.
    if (showDeleteConfirm.value) {
        // Dismissing the dialog and pressing Cancel use the same HotwordDismissDeleteConfirm over
        // the flag. Confirming goes through HotwordConfirmDelete, which receives both onDelete and
        // the flag.
        AlertDialog(
            onDismissRequest = HotwordDismissDeleteConfirm(showDeleteConfirm),
            title = { HotwordManageConfirmDeleteText() },
            text = { AppText("确定要删除「${table.name}」热词表吗？此操作不可撤销。") },
            confirmButton = {
                TextButton(onClick = HotwordConfirmDelete(onDelete, showDeleteConfirm)) { HotwordManageDeleteButtonText() }
            },
            dismissButton = {
                TextButton(onClick = HotwordDismissDeleteConfirm(showDeleteConfirm)) { HotwordManageCancelButtonText() }
            }
        )
    }
}
