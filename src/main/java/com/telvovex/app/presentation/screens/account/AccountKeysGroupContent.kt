/*
 * Renders the API key section of the account screen: a note, then a spinner, an empty-state hint
 * or one row per key, and finally a row for creating a key. All content is read from the uiState
 * snapshot, which this code never changes. User actions only reach the two MutableState holders
 * passed in, through the action objects built here: one for the create dialog flag and one, per
 * key, for deleteKeyId.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.components.IconSettingsItem
import com.telvovex.app.presentation.components.SettingsGroupDivider
import com.telvovex.app.presentation.localization.AppText

/** AI runtime API key management. */
@Composable
internal fun ColumnScope.AccountKeysGroupContent(
    uiState: State<AccountUiState>,
    showCreateKeyDialog: MutableState<Boolean>,
    deleteKeyId: MutableState<Long?>,
) {
    AppText(
        text = "生成 Key 可配置给 AI Agent（WorkBuddy、Claude Code、Codex、Cursor 等）通过 Skill 访问后台服务",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Branch order matters: loading is tested first, so a key list that is still empty while
    // loading shows the spinner rather than the empty hint.
    when {
        uiState.value.isMcpKeysLoading -> {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(Modifier.size(24.dp))
            }
        }
        uiState.value.mcpKeys.isEmpty() -> {
            AppText(
                "暂无 API Key，点击下方创建",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        else -> {
            // Dividers go only between rows, never before the first: three keys give two dividers.
            uiState.value.mcpKeys.forEachIndexed { index, key ->
                if (index > 0) SettingsGroupDivider()
                // Keyed on both the holder and the key, so each row keeps the same action instance
                // across recompositions until either one changes.
                val onDelete =
                    remember(deleteKeyId, key) {
                        DeleteMcpKeyAction(key, deleteKeyId)
                    }
                McpKeyItem(
                    key = key,
                    onDelete = onDelete,
                )
            }
        }
    }
    // This divider and the create row are drawn in every branch, including while loading and when
    // there are no keys.
    SettingsGroupDivider()
    val openCreateKeyDialog =
        remember(showCreateKeyDialog) {
            ShowCreateKeyDialogAction(showCreateKeyDialog)
        }
    IconSettingsItem(
        icon = Icons.Default.Add,
        title = "创建新 Key",
        onClick = openCreateKeyDialog,
    )
}
