/*
 * Holds the account screen's state as one snapshot: the backend session, busy flags for each
 * account action, quota figures, dialog visibility, and error and success fields for each area.
 */
package com.telvovex.app.presentation.screens.account

import com.telvovex.app.data.backend.BackendSession
import com.telvovex.app.data.backend.McpKey

/**
 * Every field has a default, so AccountUiState() means no session, nothing loading and no dialog
 * open.
 */
data class AccountUiState(
    val session: BackendSession? = null,
    val isLoggingOut: Boolean = false,
    val isDeletingAccount: Boolean = false,
    val errorMessage: String? = null,
    // MCP keys
    val mcpKeys: List<McpKey> = emptyList(),
    val isMcpKeysLoading: Boolean = false,
    val mcpErrorMessage: String? = null,
    val newMcpKey: McpKey? = null,
    val isCreatingMcpKey: Boolean = false,
    val isDeletingMcpKey: Boolean = false,
    // WeChat login
    val isWechatLoggingIn: Boolean = false,
    // Nickname
    val isUpdatingNickname: Boolean = false,
    // Quota
    val quotaMinutes: Int? = null,
    val monthlyQuotaMinutes: Int? = null,
    val isLoadingQuota: Boolean = false,
    // Dialog state
    val showEditProfileDialog: Boolean = false,
    val showChangePasswordDialog: Boolean = false,
    val isUpdatingProfile: Boolean = false,
    val isChangingPassword: Boolean = false,
    val profileErrorMessage: String? = null,
    val passwordErrorMessage: String? = null,
    val profileUpdateSuccess: Boolean = false,
    val passwordChangeSuccess: Boolean = false
) {
    /**
     * Depends only on whether a session is present; the busy flags have no effect on it.
     */
    val isLoggedIn: Boolean get() = session != null
    val displayName: String get() = session?.nickname?.takeIf { it.isNotBlank() } ?: session?.userEmail?.takeIf { it.isNotBlank() } ?: "未登录"
}
