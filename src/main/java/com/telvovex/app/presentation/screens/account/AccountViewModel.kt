/*
 * Holds the account screen's state in one StateFlow and runs the backend calls behind it. Each
 * change replaces the whole snapshot with a copy, so any field not named keeps its previous value.
 * Session updates from the backend client drive the loading of keys and quota. The sessionEpoch
 * counter lets late results from a signed-out session be dropped. WeChat login spans two flows:
 * startWechatLogin sets a flag, the auth manager later emits a result, and a Success result leads
 * to a backend login with the returned code.
 */
package com.telvovex.app.presentation.screens.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendUpdatePasswordRequest
import com.telvovex.app.data.backend.BackendUpdateProfileRequest
import com.telvovex.app.data.wechat.WeChatAuthManager
import com.telvovex.app.data.wechat.WeChatAuthResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AccountViewModel @Inject constructor(
    private val backendApiClient: BackendApiClient,
    private val weChatAuthManager: WeChatAuthManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(AccountUiState())
    val uiState: StateFlow<AccountUiState> = _uiState.asStateFlow()

    /**
     * Counts sign-outs seen by the session collector. Loads capture it when they start and drop
     * their results if it has changed by the time they finish.
     */
    private var sessionEpoch = 0

    init {
        viewModelScope.launch {
            backendApiClient.sessionFlow.collect { session ->
                _uiState.value = _uiState.value.copy(
                    session = session,
                    errorMessage = null
                )
                // This runs on every non-null emission, not only the first one, so each session
                // update starts a fresh key load and quota load. Because errorMessage is reset
                // just above, any pending error disappears whenever the session changes.
                if (session != null) {
                    loadMcpKeys()
                    loadQuotaInfo()
                } else {
                    // Increment before clearing. For example, a quota load started at epoch 0
                    // finishes after sign-out has moved the counter to 1; since 0 != 1, its
                    // profile data is discarded rather than written over the cleared state. The
                    // counter changes only when the session becomes null, never between two
                    // non-null sessions.
                    sessionEpoch++
                    _uiState.value = _uiState.value.copy(
                        mcpKeys = emptyList(),
                        quotaMinutes = null,
                        monthlyQuotaMinutes = null,
                        isMcpKeysLoading = false,
                        isLoadingQuota = false
                    )
                }
            }
        }

        viewModelScope.launch {
            // Login results come back here, not from startWechatLogin. A Failure result clears the
            // in-progress flag that startWechatLogin set.
            weChatAuthManager.authResults.collect { result ->
                when (result) {
                    is WeChatAuthResult.Success -> loginWithWeChatCode(result.code)
                    is WeChatAuthResult.Failure -> {
                        _uiState.value = _uiState.value.copy(
                            isWechatLoggingIn = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    fun startWechatLogin() {
        // Prevents a second login from starting while one is pending. The flag is cleared by a
        // Failure result, by the end of the backend login, or by a failed startLogin.
        if (_uiState.value.isWechatLoggingIn) return
        _uiState.value = _uiState.value.copy(
            isWechatLoggingIn = true,
            errorMessage = null
        )
        // startLogin reports problems through a Result. A null or blank error message falls back
        // to the fixed text.
        weChatAuthManager.startLogin().onFailure { error ->
            _uiState.value = _uiState.value.copy(
                isWechatLoggingIn = false,
                errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "无法发起微信登录"
            )
        }
    }

    private fun loginWithWeChatCode(code: String) {
        viewModelScope.launch {
            runCatching {
                // On success only the flag is cleared here. The session itself reaches uiState
                // only through the sessionFlow collector.
                backendApiClient.wechatAppLogin(code)
            }.onSuccess {
                _uiState.value = _uiState.value.copy(
                    isWechatLoggingIn = false
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isWechatLoggingIn = false,
                    errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "微信登录失败"
                )
            }
        }
    }

    fun logout() {
        // viewModelScope dispatches on Main.immediate, so when this is called on the main thread
        // the flag below is set before launch returns, and a second tap is turned away here.
        if (_uiState.value.isLoggingOut) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoggingOut = true,
                errorMessage = null
            )

            runCatching {
                // Keys and quota are not reset here. That reset happens only in the session
                // collector, once the session becomes null.
                backendApiClient.logout()
            }.onSuccess {
                _uiState.value = _uiState.value.copy(isLoggingOut = false)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isLoggingOut = false,
                    errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "退出登录失败"
                )
            }
        }
    }

    /**
     * On a failed deletion the flag is cleared and the error shown, but only after logout() has
     * run. On success the flag is cleared as well.
     */
    fun deleteAccount() {
        if (_uiState.value.isDeletingAccount) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isDeletingAccount = true,
                errorMessage = null
            )
            // Only the deletion call is wrapped, so a failed deletion still reaches the logout
            // below. A failure of logout() itself is ignored here.
            val result = runCatching {
                backendApiClient.deleteAccount()
            }
            // 无论注销是否成功都退出登录
            runCatching { backendApiClient.logout() }
            // The deletion result is examined only after logout has finished, so the flag and any
            // error are written last.
            result.onSuccess {
                _uiState.value = _uiState.value.copy(isDeletingAccount = false)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isDeletingAccount = false,
                    errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "注销账号失败"
                )
            }
        }
    }

    private fun loadQuotaInfo() {
        // The epoch is read before launching, so the check after the network call compares against
        // the session that was current when the load started.
        val epoch = sessionEpoch
        viewModelScope.launch {
            // Unlike loadMcpKeys there is no in-flight guard, so overlapping quota loads can run.
            // Each one writes its own result if its epoch still matches.
            _uiState.value = _uiState.value.copy(isLoadingQuota = true)
            runCatching {
                val profile = backendApiClient.getUserProfile()
                // Returning from the runCatching lambda produces a successful Unit result. A stale
                // response is therefore dropped silently, and onFailure does not run.
                if (epoch != sessionEpoch) return@runCatching
                _uiState.value = _uiState.value.copy(
                    isLoadingQuota = false,
                    quotaMinutes = profile.quotaMinutes,
                    monthlyQuotaMinutes = profile.monthlyQuotaMinutes
                )
            }.onFailure { e ->
                if (epoch != sessionEpoch) return@onFailure
                _uiState.value = _uiState.value.copy(
                    isLoadingQuota = false,
                    errorMessage = "加载额度信息失败: ${e.message}"
                )
            }
        }
    }

    fun updateNickname(nickname: String) {
        if (_uiState.value.isUpdatingNickname) return
        // Input is trimmed before both checks. For example, "  Ann  " becomes "Ann" (length 3) and
        // passes. "   " becomes empty and is rejected. Validation errors go to errorMessage, not
        // to profileErrorMessage.
        val trimmed = nickname.trim()
        if (trimmed.isEmpty()) {
            _uiState.value = _uiState.value.copy(errorMessage = "昵称不能为空")
            return
        }
        // The length is counted in UTF-16 chars, so 21 Chinese characters are rejected the same
        // way 21 Latin letters are.
        if (trimmed.length > 20) {
            _uiState.value = _uiState.value.copy(errorMessage = "昵称不能超过 20 个字符")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isUpdatingNickname = true,
                errorMessage = null
            )

            runCatching {
                // Only the nickname field is set. The returned profile is ignored here, whereas
                // updateProfile copies it into the session.
                backendApiClient.updateUserProfile(
                    BackendUpdateProfileRequest(trimmed, null, null)
                )
            }.onSuccess {
                _uiState.value = _uiState.value.copy(isUpdatingNickname = false)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isUpdatingNickname = false,
                    errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "修改昵称失败"
                )
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    fun loadMcpKeys() {
        // A call made while a load is in flight returns at once and does not queue a second fetch.
        if (_uiState.value.isMcpKeysLoading) return
        val epoch = sessionEpoch
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isMcpKeysLoading = true,
                mcpErrorMessage = null
            )
            runCatching {
                backendApiClient.getMcpApiKeys()
            }.onSuccess { keys ->
                if (epoch != sessionEpoch) return@onSuccess
                _uiState.value = _uiState.value.copy(
                    isMcpKeysLoading = false,
                    mcpKeys = keys
                )
            }.onFailure { error ->
                if (epoch != sessionEpoch) return@onFailure
                _uiState.value = _uiState.value.copy(
                    isMcpKeysLoading = false,
                    mcpErrorMessage = error.message ?: "加载 Skill API Key 列表失败"
                )
            }
        }
    }

    /**
     * There is no in-flight guard. The previous newMcpKey is cleared at the start, and the new
     * response stays in state until clearNewMcpKey is called.
     */
    fun createMcpKey(name: String, expireDays: Int?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isCreatingMcpKey = true,
                newMcpKey = null,
                mcpErrorMessage = null
            )
            runCatching {
                backendApiClient.createMcpApiKey(name, expireDays)
            }.onSuccess { response ->
                _uiState.value = _uiState.value.copy(
                    isCreatingMcpKey = false,
                    newMcpKey = response
                )
                // After creation the full list is fetched again, instead of the new key being
                // appended locally.
                loadMcpKeys()
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isCreatingMcpKey = false,
                    mcpErrorMessage = error.message ?: "创建 Skill API Key 失败"
                )
            }
        }
    }

    fun deleteMcpKey(id: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isDeletingMcpKey = true,
                mcpErrorMessage = null
            )
            runCatching {
                // On success the list is reloaded from the backend, rather than the key being
                // removed by id locally.
                backendApiClient.deleteMcpApiKey(id)
            }.onSuccess {
                _uiState.value = _uiState.value.copy(isDeletingMcpKey = false)
                loadMcpKeys()
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isDeletingMcpKey = false,
                    mcpErrorMessage = error.message ?: "删除 Skill API Key 失败"
                )
            }
        }
    }

    fun clearMcpError() {
        _uiState.value = _uiState.value.copy(mcpErrorMessage = null)
    }

    fun clearNewMcpKey() {
        _uiState.value = _uiState.value.copy(newMcpKey = null)
    }

    // 显示修改资料对话框
    fun showEditProfile() {
        // Any error left from an earlier attempt is cleared, so the dialog opens without a stale
        // message.
        _uiState.value = _uiState.value.copy(
            showEditProfileDialog = true,
            profileErrorMessage = null
        )
    }

    // 关闭修改资料对话框
    fun dismissEditProfile() {
        _uiState.value = _uiState.value.copy(
            showEditProfileDialog = false,
            profileErrorMessage = null
        )
    }

    // 修改昵称
    fun updateProfile(nickname: String?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isUpdatingProfile = true,
                profileErrorMessage = null,
                errorMessage = null
            )
            runCatching {
                val req = BackendUpdateProfileRequest(
                    nickname?.trim()?.takeIf { it.isNotBlank() },
                    null,
                    null
                )
                backendApiClient.updateUserProfile(req)
            }.onSuccess { profile ->
                val currentSession = _uiState.value.session
                // If there is no session, it stays null. Null profile fields become empty strings;
                // for example, a profile with no phone sets phone to "".
                val updatedSession = currentSession?.copy(
                    nickname = profile.nickname ?: "",
                    userEmail = profile.email ?: "",
                    phone = profile.phone ?: ""
                )
                // profileUpdateSuccess stays true until clearProfileUpdateSuccess is called.
                _uiState.value = _uiState.value.copy(
                    isUpdatingProfile = false,
                    showEditProfileDialog = false,
                    session = updatedSession,
                    profileUpdateSuccess = true
                )
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    isUpdatingProfile = false,
                    profileErrorMessage = e.message ?: "修改资料失败"
                )
            }
        }
    }

    // 显示修改密码对话框
    fun showChangePassword() {
        _uiState.value = _uiState.value.copy(
            showChangePasswordDialog = true,
            passwordErrorMessage = null
        )
    }

    // 关闭修改密码对话框
    fun dismissChangePassword() {
        _uiState.value = _uiState.value.copy(
            showChangePasswordDialog = false,
            passwordErrorMessage = null
        )
    }

    // 修改密码
    fun changePassword(oldPassword: String, newPassword: String, confirmPassword: String) {
        // The match check runs first. For example, "abc" and "abd" report the mismatch message
        // even though both are also too short. The old password is not checked locally.
        if (newPassword != confirmPassword) {
            _uiState.value = _uiState.value.copy(passwordErrorMessage = "两次输入的新密码不一致")
            return
        }
        // The length is counted in chars: "1234567" (7) is rejected, and "12345678" (8) passes.
        if (newPassword.length < 8) {
            _uiState.value = _uiState.value.copy(passwordErrorMessage = "新密码至少 8 位")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isChangingPassword = true,
                passwordErrorMessage = null,
                errorMessage = null
            )
            runCatching {
                // confirmPassword is sent along with the new password, even though it has already
                // been compared above.
                backendApiClient.updatePassword(
                    BackendUpdatePasswordRequest(oldPassword, newPassword, confirmPassword)
                )
            }.onSuccess {
                // passwordChangeSuccess stays true until clearPasswordChangeSuccess resets it.
                _uiState.value = _uiState.value.copy(
                    isChangingPassword = false,
                    showChangePasswordDialog = false,
                    passwordChangeSuccess = true
                )
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    isChangingPassword = false,
                    passwordErrorMessage = e.message ?: "修改密码失败"
                )
            }
        }
    }

    fun clearProfileUpdateSuccess() {
        _uiState.value = _uiState.value.copy(profileUpdateSuccess = false)
    }

    fun clearPasswordChangeSuccess() {
        _uiState.value = _uiState.value.copy(passwordChangeSuccess = false)
    }
}
