/*
 * Holds the phone-binding form in one StateFlow and drives it through two backend calls. Edits
 * clear stale errors. sendCode checks the phone, refuses while a send is running or the countdown
 * is above zero, then starts a 60-second countdown once the backend accepts. bind checks both
 * fields before calling the backend and sets bindSuccess on success. Every failure is turned into
 * one formError message by parseErrorMessage.
 */
package com.telvovex.app.presentation.screens.bindphone

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendApiException
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 手机号绑定页面 ViewModel
 */
@HiltViewModel
class BindPhoneViewModel @Inject constructor(
    private val backendApiClient: BackendApiClient,
) : ViewModel() {

    companion object {
        private const val TAG = "BindPhoneViewModel"
        /**
         * Eleven digits: a leading 1, then 3 to 9. "13800138000" matches, "12800138000" does not.
         */
        private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
        private val SMS_CODE_REGEX = Regex("^\\d{6}$")
        private const val CODE_COUNTDOWN_SECONDS = 60
    }

    private val _uiState = MutableStateFlow(BindPhoneUiState())
    val uiState: StateFlow<BindPhoneUiState> = _uiState

    /**
     * Kept so a new countdown replaces the running one and onCleared can stop it.
     */
    private var countdownJob: Job? = null

    /**
     * Clearing phoneError and formError on each edit removes messages that no longer apply.
     */
    fun onPhoneChange(value: String) {
        _uiState.value = _uiState.value.copy(phone = value, phoneError = null, formError = null)
    }

    fun onSmsCodeChange(value: String) {
        _uiState.value = _uiState.value.copy(smsCode = value, smsCodeError = null, formError = null)
    }

    fun sendCode() {
        val state = _uiState.value
        val phone = state.phone.trim()
        if (!validatePhone(phone)) return
        // Stops resends while a request is pending or the countdown is still above zero.
        if (state.isCodeSending || state.codeCountdown > 0) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isCodeSending = true, formError = null)
            runCatching {
                backendApiClient.sendBindPhoneCode(phone)
            }.onSuccess {
                _uiState.value = _uiState.value.copy(isCodeSending = false)
                // The countdown only starts after the backend accepts, so a failed send can be
                // retried at once.
                startCountdown()
            }.onFailure { error ->
                Log.w(TAG, "发送绑定验证码失败: ${error.message}")
                _uiState.value = _uiState.value.copy(
                    isCodeSending = false,
                    formError = parseErrorMessage(error, "发送验证码失败")
                )
            }
        }
    }

    fun bind() {
        val state = _uiState.value
        if (state.isSubmitting) return

        val phone = state.phone.trim()
        if (!validatePhone(phone)) return

        val smsCode = state.smsCode.trim()
        // The trimmed code must be exactly six digits, so "12345" or "12a456" sets smsCodeError
        // and sends nothing.
        if (!SMS_CODE_REGEX.matches(smsCode)) {
            _uiState.value = _uiState.value.copy(smsCodeError = "请输入 6 位短信验证码")
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSubmitting = true, formError = null)
            runCatching {
                backendApiClient.bindPhone(phone, smsCode)
            }.onSuccess {
                Log.d(TAG, "绑定手机号成功")
                // Nothing in this class sets bindSuccess back to false.
                _uiState.value = _uiState.value.copy(isSubmitting = false, bindSuccess = true)
            }.onFailure { error ->
                Log.w(TAG, "绑定手机号失败: ${error.message}")
                _uiState.value = _uiState.value.copy(
                    isSubmitting = false,
                    formError = parseErrorMessage(error, "绑定失败")
                )
            }
        }
    }

    /**
     * 登出当前账户
     */
    fun logout() {
        viewModelScope.launch {
            // Any failure is caught and dropped, and uiState is not changed.
            runCatching {
                backendApiClient.logout()
            }
        }
    }

    /**
     * Returns false and sets phoneError, as a side effect, for the first failing check. Blank
     * input gets its own message instead of the format message.
     */
    private fun validatePhone(phone: String): Boolean {
        if (phone.isBlank()) {
            _uiState.value = _uiState.value.copy(phoneError = "请输入手机号")
            return false
        }
        if (!PHONE_REGEX.matches(phone)) {
            _uiState.value = _uiState.value.copy(phoneError = "手机号格式不正确")
            return false
        }
        return true
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Sets 60, 59, … 1 at one-second steps, then 0 after about 60 seconds, and sendCode
            // accepts a new request again.
            for (i in CODE_COUNTDOWN_SECONDS downTo 1) {
                _uiState.value = _uiState.value.copy(codeCountdown = i)
                delay(1000L)
            }
            _uiState.value = _uiState.value.copy(codeCountdown = 0)
        }
    }

    private fun parseErrorMessage(error: Throwable, fallback: String): String {
        // A BackendApiException uses its message unless that is null or blank. An IOException gets
        // a fixed network message. Anything else uses its message, or the fallback when that is
        // null or blank.
        return when (error) {
            is BackendApiException -> error.message?.takeIf { it.isNotBlank() } ?: fallback
            is IOException -> "网络连接失败，请检查网络"
            else -> error.message?.ifBlank { fallback } ?: fallback
        }
    }

    override fun onCleared() {
        super.onCleared()
        countdownJob?.cancel()
    }
}
