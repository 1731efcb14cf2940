/*
 * Builds the account card's two destructive rows, logout and account deletion, with a divider
 * between them. A click on either row only sets the matching dialog flag to true and never calls
 * the view model directly. Both rows read the same ui state, so a running logout or deletion
 * disables both rows and changes the title and spinner of the busy row.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.components.IconSettingsItem
import com.telvovex.app.presentation.components.SettingsGroupDivider

private class AccountScreenSettingsCard(private val showLogoutDialog: MutableState<Boolean>, private val showDeleteAccountDialog: MutableState<Boolean>, private val uiState: State<AccountUiState>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            IconSettingsItem(
                icon = Icons.AutoMirrored.Filled.Logout,
                title = if (accountScreenState(uiState).isLoggingOut) "正在退出..." else "退出登录",
                titleColor = MaterialTheme.colorScheme.error,
                enabled = !accountScreenState(uiState).isLoggingOut && !accountScreenState(uiState).isDeletingAccount,
                onClick = { showLogoutDialog.value = true },
                progress = {
                    if (accountScreenState(uiState).isLoggingOut) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                },
            )

            SettingsGroupDivider()

            // The deletion row is styled to stand out less: error colour at 75% alpha, small body
            // text and no arrow.
            IconSettingsItem(
                icon = Icons.Default.DeleteForever,
                title = if (accountScreenState(uiState).isDeletingAccount) "正在注销..." else "注销账号",
                titleColor = MaterialTheme.colorScheme.error.copy(alpha = 0.75f),
                titleStyle = MaterialTheme.typography.bodySmall,
                showArrow = false,
                enabled = !accountScreenState(uiState).isDeletingAccount && !accountScreenState(uiState).isLoggingOut,
                onClick = { showDeleteAccountDialog.value = true },
                progress = {
                    if (accountScreenState(uiState).isDeletingAccount) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                },
            )
    }
}
