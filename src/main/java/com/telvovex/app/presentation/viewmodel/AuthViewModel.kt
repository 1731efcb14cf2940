/*
 * Drives the sign-in screen by keeping one StateFlow that is either Loading or an AuthForm
 * snapshot, and replacing that snapshot through copy() on each input event, validation result and
 * network reply. Email login, email registration, phone SMS login and WeChat login each check the
 * current form, start a viewModelScope coroutine that sets a busy flag, call BackendApiClient, and
 * write the outcome into the AuthForm that is current when the call returns. Captcha loading, the
 * resend countdown and restoring saved email, password and phone run as their own coroutines that
 * patch the same form. For that reason, most result writes re-read _uiState instead of reusing an
 * older copy. WeChat authorization codes arrive later through WeChatAuthManager.authResults, which
 * init collects.
 */
package com.telvovex.app.presentation.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendApiException
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.local.security.CredentialStore
import com.telvovex.app.data.wechat.WeChatAuthManager
import com.telvovex.app.data.wechat.WeChatAuthResult
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 登录注册页面 ViewModel
 *
 * 职责：
 * 1. 管理登录/注册表单状态
 * 2. 校验输入合法性
 * 3. 调用后端 API 完成登录/注册
 * 4. 验证码冷却倒计时
 * 5. 微信登录
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val backendApiClient: BackendApiClient,
    private val weChatAuthManager: WeChatAuthManager,
    private val devicePreferences: DevicePreferences,
    private val credentialStore: CredentialStore
) : ViewModel() {

    /**
     * init replaces Loading with an empty AuthForm before it starts any coroutine, so the casts in
     * loadCaptcha and loadSavedCredentials find a form; handlers here only act while the value is
     * an AuthForm.
     */
    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.Loading)
    /**
     * Read-only view for the UI; only this class writes through _uiState.
     */
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /** 验证码冷却倒计时任务（用于取消） */
    private var countdownJob: Job? = null

    // ==================== 初始化 ====================

    init {
        // 初始化默认状态
        _uiState.value = AuthUiState.AuthForm()
        // 加载验证码
        loadCaptcha()
        // 恢复上次登录信息
        loadSavedCredentials()

        // 监听微信授权回调
        viewModelScope.launch {
            // This collector lives as long as viewModelScope. A Success hands its code to
            // weChatLogin. Any other result only clears isWechatLoggingIn, so the WeChat button
            // works again and no formError is shown.
            weChatAuthManager.authResults.collect { result ->
                when (result) {
                    is WeChatAuthResult.Success -> weChatLogin(result.code)
                    else -> {
                        (_uiState.value as? AuthUiState.AuthForm)?.let { state ->
                            _uiState.value = state.copy(isWechatLoggingIn = false)
                        }
                    }
                }
            }
        }
    }

    /** 重置为默认状态（登录页 tab） */
    fun resetState() {
        // Builds a fresh AuthForm, which drops typed text, errors, the remember and agreement
        // flags and codeCountdown. countdownJob is not cancelled, so a running countdown keeps
        // writing codeCountdown onto the new form until it ends.
        _uiState.value = AuthUiState.AuthForm()
        // The fresh form has no captchaId, so a new captcha is fetched.
        loadCaptcha()
    }

    /**
     * 加载图形验证码
     */
    private fun loadCaptcha() {
        // Writes in two steps. First it marks loading and clears an old captcha error. Then, after
        // getCaptcha returns, it applies the id and image, or a fixed error, to whatever form is
        // current. Either write is skipped if the state is not an AuthForm.
        viewModelScope.launch {
            (_uiState.value as? AuthUiState.AuthForm)?.let {
                _uiState.value = it.copy(
                    captchaError = null,
                    isCaptchaLoading = true
                )
            }

            // runCatching turns any Throwable from the suspend call into the onFailure branch, so
            // a failed fetch shows "加载验证码失败" and the coroutine does not crash.
            runCatching { backendApiClient.getCaptcha() }
                .onSuccess { captcha ->
                    (_uiState.value as? AuthUiState.AuthForm)?.let { state ->
                        _uiState.value = state.copy(
                            captchaId = captcha.captchaId,
                            captchaImage = captcha.image,
                            isCaptchaLoading = false
                        )
                    }
                }
                .onFailure { error ->
                    Log.w(TAG, "加载验证码失败: ${error.message}")
                    (_uiState.value as? AuthUiState.AuthForm)?.let { state ->
                        _uiState.value = state.copy(
                            captchaError = "加载验证码失败",
                            isCaptchaLoading = false
                        )
                    }
                }
        }
    }

    // ==================== 事件处理 ====================

    /**
     * 处理 AuthEvent，更新表单状态
     */
    fun onEvent(event: AuthEvent) {
        val current = _uiState.value
        // Events that arrive while the state is Loading are dropped completely, including button
        // events.
        if (current !is AuthUiState.AuthForm) return

        // Each field-change branch stores the raw text, unlike the trimmed copies used at submit
        // time. It also clears that field's own error and formError, so old messages disappear as
        // soon as the user edits the field.
        when (event) {
            is AuthEvent.OnEmailChange -> {
                _uiState.value = current.copy(
                    email = event.value,
                    emailError = null,
                    formError = null
                )
            }
            is AuthEvent.OnPasswordChange -> {
                _uiState.value = current.copy(
                    password = event.value,
                    passwordError = null,
                    formError = null
                )
            }
            is AuthEvent.OnConfirmPasswordChange -> {
                _uiState.value = current.copy(
                    confirmPassword = event.value,
                    confirmPasswordError = null,
                    formError = null
                )
            }
            is AuthEvent.OnVerifyCodeChange -> {
                _uiState.value = current.copy(
                    verifyCode = event.value,
                    verifyCodeError = null,
                    formError = null
                )
            }
            is AuthEvent.OnCaptchaCodeChange -> {
                _uiState.value = current.copy(
                    captchaCode = event.value,
                    captchaError = null,
                    formError = null
                )
            }
            is AuthEvent.OnPhoneChange -> {
                _uiState.value = current.copy(
                    phone = event.value,
                    phoneError = null,
                    formError = null
                )
            }
            is AuthEvent.OnSmsCodeChange -> {
                _uiState.value = current.copy(
                    smsCode = event.value,
                    smsCodeError = null,
                    formError = null
                )
            }
            is AuthEvent.LoadCaptcha -> {
                loadCaptcha()
            }
            is AuthEvent.CaptchaLoaded -> {
                // Applies a captcha supplied by the caller directly; unlike loadCaptcha, no
                // network call is made.
                _uiState.value = current.copy(
                    captchaId = event.captchaId,
                    captchaImage = event.image,
                    captchaError = null,
                    isCaptchaLoading = false
                )
            }
            is AuthEvent.SendVerifyCode -> {
                sendVerifyCode(current)
            }
            is AuthEvent.SendSmsCode -> {
                sendSmsCode(current)
            }
            is AuthEvent.WeChatLogin -> {
                startWeChatLogin()
            }
            is AuthEvent.Submit -> {
                submit(current)
            }
            is AuthEvent.PhoneLogin -> {
                phoneLogin(current)
            }
            is AuthEvent.SwitchTab -> {
                // Switches between the login and register tabs. Field values stay, but email,
                // password, confirm, verify-code and captcha errors are cleared; phoneError and
                // smsCodeError are kept as they are.
                val newIsLoginTab = !current.isLoginTab
                _uiState.value = current.copy(
                    isLoginTab = newIsLoginTab,
                    emailError = null,
                    passwordError = null,
                    confirmPasswordError = null,
                    verifyCodeError = null,
                    formError = null,
                    // 清空图形验证码输入及错误
                    captchaCode = "",
                    captchaError = null
                )
                // 切换到登录 tab 时重新加载验证码
                if (newIsLoginTab) {
                    loadCaptcha()
                }
            }
            is AuthEvent.ClearError -> {
                _uiState.value = current.copy(formError = null)
            }
            is AuthEvent.OnRememberPasswordChange -> {
                _uiState.value = current.copy(isRememberPassword = event.value)
                // 用户切换记住密码状态后立即处理保存/清除
                viewModelScope.launch {
                    // The preference is written at once. Turning it off also deletes stored
                    // credentials without waiting for a login; turning it on stores nothing until
                    // saveOrClearCredentials runs after a successful email login.
                    devicePreferences.setRememberPassword(event.value)
                    if (!event.value) {
                        credentialStore.clearCredentials()
                    }
                }
            }
            is AuthEvent.OnAgreementAcceptedChange -> {
                // Clearing formError here removes the "accept the agreement" warning as soon as
                // the box is toggled.
                _uiState.value = current.copy(
                    isAgreementAccepted = event.value,
                    formError = null
                )
            }
            else -> {}
        }
    }

    /**
     * 发送短信验证码
     */
    private fun sendSmsCode(state: AuthUiState.AuthForm) {
        // Checks run in this order: phone format, then captcha answer, then cooldown. The first
        // failing check sets its field error or simply returns, and the request is launched only
        // after all of them pass.
        val phone = state.phone.trim()

        if (!validatePhone(phone)) return

        if (state.captchaCode.isBlank()) {
            setFieldError(captchaError = "请输入图形验证码")
            return
        }

        // Blocks repeat taps. isCodeSending covers a request still in flight, and codeCountdown >
        // 0 covers the cooldown after a successful send.
        if (state.isCodeSending || state.codeCountdown > 0) return

        viewModelScope.launch {
            // This write is built from the snapshot taken in onEvent, not from a fresh read of
            // _uiState.
            _uiState.value = state.copy(isCodeSending = true, formError = null)

            runCatching {
                // The captcha id and answer go with the phone number, so the captcha must have
                // loaded and been answered first.
                backendApiClient.sendPhoneVerificationCode(phone, state.captchaId, state.captchaCode)
            }.onSuccess {
                (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                    _uiState.value = currentState.copy(isCodeSending = false)
                }
                // The countdown starts only after a successful send; a failure leaves sending
                // available again right away.
                startCountdown()
            }.onFailure { error ->
                Log.w(TAG, "发送短信验证码失败: ${error.message}")
                (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                    val errorMsg = parseErrorMessage(error, "发送验证码失败")
                    _uiState.value = currentState.copy(
                        isCodeSending = false,
                        formError = errorMsg
                    )
                }
            }
        }
    }

    /**
     * 手机号登录
     */
    private fun phoneLogin(state: AuthUiState.AuthForm) {
        // Ignores a second tap while a submission from the same form is still running.
        if (state.isSubmitting) return

        // The agreement is checked before field validation, so this message appears even when the
        // fields are empty.
        if (!state.isAgreementAccepted) {
            _uiState.value = state.copy(
                formError = "请先阅读并勾选用户协议和隐私政策"
            )
            return
        }

        val phone = state.phone.trim()
        val smsCode = state.smsCode.trim()

        if (!validatePhone(phone)) return
        // Runs on the trimmed value. Example: " 123456 " passes, while "12345" or "12a456" sets
        // smsCodeError.
        if (!smsCode.matches(SMS_CODE_REGEX)) {
            setFieldError(smsCodeError = "请输入 6 位短信验证码")
            return
        }

        viewModelScope.launch {
            _uiState.value = state.copy(isSubmitting = true, formError = null)

            runCatching {
                backendApiClient.phoneLogin(phone, smsCode)
            }.onSuccess { session ->
                Log.d(TAG, "手机号登录成功: ${session.userId}")
                // 保存上次登录手机号
                devicePreferences.setLastLoginPhone(phone)
                // On success the whole form is replaced by a fresh one that keeps only the trimmed
                // phone. This clears the SMS code, errors, the agreement flag and isSubmitting.
                _uiState.value = AuthUiState.AuthForm(phone = phone)
            }.onFailure { error ->
                Log.w(TAG, "手机号登录失败: ${error.message}")
                (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                    val errorMsg = parseErrorMessage(error, "登录失败")
                    _uiState.value = currentState.copy(
                        isSubmitting = false,
                        formError = errorMsg
                    )
                }
            }
        }
    }

    /**
     * 手机号格式校验
     */
    private fun validatePhone(phone: String): Boolean {
        // Errors go through setFieldError, which also clears the other field errors. Example: an
        // 11-digit string starting with 13 passes, while one starting with 12, or one only 10
        // digits long, fails PHONE_REGEX.
        if (phone.isBlank()) {
            setFieldError(phoneError = "请输入手机号")
            return false
        }
        if (!phone.matches(PHONE_REGEX)) {
            setFieldError(phoneError = "手机号格式不正确")
            return false
        }
        return true
    }

    /**
     * 发送验证码
     */
    private fun sendVerifyCode(state: AuthUiState.AuthForm) {
        // Follows the same rules as sendSmsCode but uses the email and needs no captcha. Both
        // share isCodeSending and codeCountdown, so a cooldown started by either one blocks both.
        val email = state.email.trim()

        if (!validateEmail(email)) return

        // 已在冷却中，忽略
        if (state.isCodeSending || state.codeCountdown > 0) return

        viewModelScope.launch {
            _uiState.value = state.copy(isCodeSending = true, formError = null)

            runCatching {
                backendApiClient.sendVerifyCode(email)
            }.onSuccess {
                // 发送成功，启动冷却倒计时
                (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                    _uiState.value = currentState.copy(isCodeSending = false)
                }
                startCountdown()
            }.onFailure { error ->
                Log.w(TAG, "发送验证码失败: ${error.message}")
                (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                    val errorMsg = parseErrorMessage(error, "发送验证码失败")
                    _uiState.value = currentState.copy(
                        isCodeSending = false,
                        formError = errorMsg
                    )
                }
            }
        }
    }

    /**
     * 启动验证码冷却倒计时
     */
    private fun startCountdown() {
        // Cancelling first means only one loop writes codeCountdown at a time, even if two sends
        // succeed in a row.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Writes 60, 59, … 1, one value per second, so the UI sees a positive count for about
            // 60 seconds. The loop stops early if the state stops being an AuthForm.
            for (i in CODE_COUNTDOWN_SECONDS downTo 1) {
                val currentState = _uiState.value as? AuthUiState.AuthForm ?: break
                _uiState.value = currentState.copy(codeCountdown = i)
                delay(1000)
            }
            // 冷却结束
            val currentState = _uiState.value
            // Reached when the loop ends or breaks, and writing 0 turns sending back on. If the
            // job is cancelled during delay, this reset does not run.
            if (currentState is AuthUiState.AuthForm) {
                _uiState.value = currentState.copy(codeCountdown = 0)
            }
        }
    }

    /**
     * 提交登录或注册
     */
    private fun submit(state: AuthUiState.AuthForm) {
        // Validation order is: busy flag, agreement, email, password length. Then comes either the
        // captcha check in submitLogin, or the confirm-password and 6-digit code checks for
        // registration. setFieldError clears the others, so only one field error shows at a time.
        if (state.isSubmitting) return

        // 检查用户协议是否已接受
        if (!state.isAgreementAccepted) {
            _uiState.value = state.copy(
                formError = "请先阅读并勾选用户协议和隐私政策"
            )
            return
        }

        val email = state.email.trim()

        // 前端校验
        if (!validateEmail(email)) return
        // The password is checked and sent untrimmed, so spaces count toward the 8 characters,
        // unlike the trimmed email.
        if (!validatePassword(state.password)) return

        if (state.isLoginTab) {
            // 登录模式
            submitLogin(state, email)
        } else {
            // 注册模式
            if (!validateConfirmPassword(state.password, state.confirmPassword)) return
            if (!validateVerifyCode(state.verifyCode)) return
            submitRegister(state, email)
        }
    }

    /**
     * 提交登录
     */
    private fun submitLogin(state: AuthUiState.AuthForm, email: String) {
        // A captcha answer is needed only on the login path; registration never checks or sends
        // it.
        if (state.captchaCode.isBlank()) {
            setFieldError(captchaError = "请输入图形验证码")
            return
        }

        viewModelScope.launch {
            _uiState.value = state.copy(isSubmitting = true, formError = null)

            runCatching {
                // Sends the trimmed email and the untrimmed password. On success the email is
                // saved first, then credentials are stored or cleared using isRememberPassword as
                // it was when submit was called.
                backendApiClient.login(email, state.password, state.captchaId, state.captchaCode)
            }.onSuccess { session ->
                Log.d(TAG, "登录成功: ${session.userId}")
                // 保存上次登录邮箱
                saveLastLoginEmail(email)
                // 加密保存或清理凭据
                saveOrClearCredentials(email, state.password, state.isRememberPassword)
            }.onFailure { error ->
                Log.w(TAG, "登录失败: ${error.message}")
                (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                    val errorMsg = parseErrorMessage(error, "登录失败")
                    // Failure writes onto the current form, not onto the snapshot, so edits made
                    // during the request are kept.
                    _uiState.value = currentState.copy(
                        isSubmitting = false,
                        formError = errorMsg
                    )
                }
                // 登录失败刷新验证码
                loadCaptcha()
            }
        }
    }

    /**
     * 提交注册
     */
    private fun submitRegister(state: AuthUiState.AuthForm, email: String) {
        // Success only records the email as the last login; remembered credentials are not touched
        // on this path.
        viewModelScope.launch {
            _uiState.value = state.copy(isSubmitting = true, formError = null)

            runCatching {
                // The emailed code was already checked locally as six digits; the server decides
                // whether it is correct.
                backendApiClient.register(email, state.password, state.verifyCode)
            }.onSuccess { session ->
                Log.d(TAG, "注册成功: ${session.userId}")
                // 保存上次登录邮箱
                saveLastLoginEmail(email)
            }.onFailure { error ->
                Log.w(TAG, "注册失败: ${error.message}")
                (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                    val errorMsg = parseErrorMessage(error, "注册失败")
                    _uiState.value = currentState.copy(
                        isSubmitting = false,
                        formError = errorMsg
                    )
                }
                // 注册失败刷新验证码
                loadCaptcha()
            }
        }
    }

    /**
     * 启动微信登录 — 调用微信 SDK 发起授权请求
     *
     * 授权结果经 [WeChatAuthManager.authResults] 回传，
     * 拿到授权码（code）后由 [weChatLogin] 完成后端登录。
     */
    private fun startWeChatLogin() {
        // Reads the live state instead of taking a snapshot from onEvent, and does nothing unless
        // a form is shown.
        val current = _uiState.value as? AuthUiState.AuthForm ?: return

        // Prevents a second authorization request while one is waiting for its result.
        if (current.isWechatLoggingIn) return

        // 同样检查用户协议是否已接受
        if (!current.isAgreementAccepted) {
            _uiState.value = current.copy(
                formError = "请先阅读并勾选用户协议和隐私政策"
            )
            return
        }

        // startLogin returns a Result right away, and success only means the request was sent.
        // isWechatLoggingIn then stays true until authResults delivers a result, which either
        // calls weChatLogin or clears the flag.
        val result = weChatAuthManager.startLogin()
        result.onSuccess {
            Log.d(TAG, "微信授权请求已发送")
            _uiState.value = current.copy(
                isWechatLoggingIn = true,
                formError = null
            )
        }.onFailure { error ->
            Log.e(TAG, "启动微信登录失败: ${error.message}")
            // Shows the exception's own message, or the fixed fallback when the message is null.
            _uiState.value = current.copy(
                isWechatLoggingIn = false,
                formError = error.message ?: "无法启动微信登录"
            )
        }
    }

    /**
     * 用微信授权码完成后端登录
     *
     * @param code 微信 OAuth2 授权码
     */
    private fun weChatLogin(code: String) {
        // Called only from the authResults collector. It checks neither the agreement flag nor
        // isWechatLoggingIn, and sets the busy flag again itself.
        viewModelScope.launch {
            (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                _uiState.value = currentState.copy(
                    isWechatLoggingIn = true,
                    formError = null
                )
            }

            runCatching {
                // Failure shows the raw exception message with a prefix; it does not go through
                // parseErrorMessage, so network errors are not mapped to the network text.
                backendApiClient.wechatAppLogin(code)
            }.onSuccess { session ->
                Log.d(TAG, "微信登录成功: ${session.userId}")
            }.onFailure { error ->
                Log.e(TAG, "微信登录失败: ${error.message}")
                (_uiState.value as? AuthUiState.AuthForm)?.let { currentState ->
                    _uiState.value = currentState.copy(
                        isWechatLoggingIn = false,
                        formError = "微信登录失败: ${error.message}"
                    )
                }
            }
        }
    }

    // ==================== 字段校验 ====================

    private fun validateEmail(email: String): Boolean {
        if (email.isBlank()) {
            setFieldError(emailError = "请输入邮箱")
            return false
        }
        if (!EMAIL_REGEX.matches(email)) {
            setFieldError(emailError = "邮箱格式不正确")
            return false
        }
        return true
    }

    /**
     * Only the length in characters is checked; there is no rule about the kind of characters.
     */
    private fun validatePassword(password: String): Boolean {
        if (password.length < 8) {
            setFieldError(passwordError = "密码至少 8 位")
            return false
        }
        return true
    }

    private fun validateConfirmPassword(password: String, confirmPassword: String): Boolean {
        // Exact comparison, so a difference in spaces alone counts as a mismatch.
        if (confirmPassword != password) {
            setFieldError(confirmPasswordError = "两次密码输入不一致")
            return false
        }
        return true
    }

    private fun validateVerifyCode(code: String): Boolean {
        // Same six-digit pattern as SMS_CODE_REGEX, used for the emailed code.
        if (!code.matches(Regex("^\\d{6}$"))) {
            setFieldError(verifyCodeError = "请输入 6 位验证码")
            return false
        }
        return true
    }

    /**
     * 设置表单字段错误提示
     */
    private fun setFieldError(
        emailError: String? = null,
        passwordError: String? = null,
        confirmPasswordError: String? = null,
        verifyCodeError: String? = null,
        captchaError: String? = null,
        phoneError: String? = null,
        smsCodeError: String? = null
    ) {
        // Every parameter defaults to null, so a call with one named error sets that error and
        // clears the other six. formError is left unchanged.
        val current = _uiState.value
        if (current !is AuthUiState.AuthForm) return
        _uiState.value = current.copy(
            emailError = emailError,
            passwordError = passwordError,
            confirmPasswordError = confirmPasswordError,
            verifyCodeError = verifyCodeError,
            captchaError = captchaError,
            phoneError = phoneError,
            smsCodeError = smsCodeError
        )
    }

    // ==================== 凭据管理 ====================

    /**
     * 登录成功后保存上次登录邮箱
     */
    private suspend fun saveLastLoginEmail(email: String) {
        // Exceptions from the preference write are logged and dropped, so a storage failure never
        // turns a successful login into an error on screen.
        try {
            devicePreferences.setLastLoginEmail(email)
            Log.d(TAG, "保存登录邮箱: $email")
        } catch (e: Exception) {
            Log.e(TAG, "保存登录邮箱失败: ${e.message}")
        }
    }

    /**
     * 页面加载时恢复上次用户信息
     */
    fun loadSavedCredentials() {
        // Public, and also called from init. Each write patches the form that is current after the
        // preceding suspend point, so restored values can replace text the user typed in the
        // meantime.
        viewModelScope.launch {
            // first() takes the single current value and does not keep watching for changes.
            val remember = devicePreferences.isRememberPassword.first()
            (_uiState.value as? AuthUiState.AuthForm)?.let { state ->
                _uiState.value = state.copy(isRememberPassword = remember)
            }

            // With remember on, both email and password come from CredentialStore and
            // lastLoginEmail is not read. If nothing is stored, the fields stay as they are.
            if (remember) {
                // 从加密存储恢复
                val credentials = credentialStore.loadCredentials()
                if (credentials != null) {
                    Log.d(TAG, "加载保存的凭据: ${credentials.email}")
                    (_uiState.value as? AuthUiState.AuthForm)?.let { state ->
                        _uiState.value = state.copy(
                            email = credentials.email,
                            password = credentials.password
                        )
                    }
                }
            } else {
                // 仅预填邮箱
                val lastEmail = devicePreferences.lastLoginEmail.first()
                // A null or blank saved email leaves the email field unchanged.
                if (!lastEmail.isNullOrBlank()) {
                    Log.d(TAG, "加载上次登录邮箱: $lastEmail")
                    (_uiState.value as? AuthUiState.AuthForm)?.let { state ->
                        _uiState.value = state.copy(email = lastEmail)
                    }
                }
            }

            // 恢复上次登录手机号
            val lastPhone = devicePreferences.lastLoginPhone.first()
            // The phone is restored whatever the remember flag says.
            if (!lastPhone.isNullOrBlank()) {
                Log.d(TAG, "加载上次登录手机号: $lastPhone")
                (_uiState.value as? AuthUiState.AuthForm)?.let { state ->
                    _uiState.value = state.copy(phone = lastPhone)
                }
            }
        }
    }

    /**
     * 登录成功后根据记住密码状态保存或清理凭据
     */
    private suspend fun saveOrClearCredentials(
        email: String,
        password: String,
        isRememberPassword: Boolean
    ) {
        // Writes the remember flag from this login's snapshot, so the preference matches the
        // choice used here; any exception is logged and dropped.
        try {
            devicePreferences.setRememberPassword(isRememberPassword)
            if (isRememberPassword) {
                // The password stored here is the untrimmed one that was just accepted by the
                // backend.
                credentialStore.saveCredentials(email, password)
                Log.d(TAG, "已保存加密凭据: $email")
            } else {
                credentialStore.clearCredentials()
                Log.d(TAG, "已清理保存的凭据")
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存/清理凭据失败: ${e.message}")
        }
    }

    /**
     * 解析错误消息，支持后端 API 友好错误、网络错误及其他异常
     */
    private fun parseErrorMessage(error: Throwable, defaultMessage: String): String {
        // Backend and other errors use their own message when it is not blank, otherwise the
        // caller's default. IOException always maps to the fixed network text, and
        // BackendApiException is matched before IOException. Example: a BackendApiException with a
        // blank message and default "登录失败" gives "登录失败".
        return when (error) {
            is BackendApiException -> {
                error.message?.takeIf { it.isNotBlank() } ?: defaultMessage
            }
            is IOException -> "网络连接失败，请检查网络"
            else -> error.message?.takeIf { it.isNotBlank() } ?: defaultMessage
        }
    }

    // ==================== 生命周期与清理 ====================

    override fun onCleared() {
        super.onCleared()
        // Stops the countdown loop when the ViewModel is cleared.
        countdownJob?.cancel()
    }

    // ==================== 伴生对象 ====================

    companion object {
        /**
         * Tag shared by all of this class's Log calls.
         */
        private const val TAG = "AuthViewModel"
        /** 验证码冷却秒数 */
        private const val CODE_COUNTDOWN_SECONDS = 60

        /** 邮箱校验正则 */
        private val EMAIL_REGEX = Regex("^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}$")
        /** 手机号校验正则（中国大陆 11 位） */
        private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
        /** 短信验证码校验正则（6 位数字） */
        private val SMS_CODE_REGEX = Regex("^\\d{6}$")
    }
}
