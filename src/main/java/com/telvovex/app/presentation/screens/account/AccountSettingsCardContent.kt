/*
 * Renders two account rows in a settings card: one for binding a phone number and one for changing
 * the password, with a divider between them. The phone row opens its dialog through a shared
 * MutableState flag, and its trailing value is read from the account UI state.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvovex.app.presentation.components.IconSettingsItem
import com.telvovex.app.presentation.components.SettingsGroupDivider

internal class AccountSettingsCardContent(
    private val showBindPhoneDialog: MutableState<Boolean>,
    private val uiState: State<AccountUiState>,
    private val viewModel: AccountViewModel
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Setting the shared flag to true is the only way this row tells the caller to open the
        // bind-phone dialog.
        IconSettingsItem(
            icon = Icons.Default.Phone,
            title = "绑定手机号",
            onClick = { showBindPhoneDialog.value = true },
            trailing = BoundPhoneValueContent(uiState)
        )
        SettingsGroupDivider()
        IconSettingsItem(
            icon = Icons.Default.Lock,
            title = "修改密码",
            onClick = { viewModel.showChangePassword() }
        )
    }
}
