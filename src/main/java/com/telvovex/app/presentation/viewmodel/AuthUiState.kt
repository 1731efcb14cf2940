/*
 * Models the authentication screen as a sealed state: Loading for transitions, or one immutable
 * AuthForm holding email/password, email code, image captcha and phone/SMS fields with their
 * errors. Field errors and formError use null to mean no error, and changes are made by copying
 * the form with new values.
 */
package com.telvovex.app.presentation.viewmodel

/**
 * 认证页面 UI 状态
 * 包含密码登录、验证码登录、扫码登录三种模式所需的全部状态
 */
sealed interface AuthUiState {
    /** 加载/过渡状态 */
    data object Loading : AuthUiState

    /**
     * Every field has a default, so AuthForm() is an empty login-tab form with nothing submitting,
     * a zero countdown, the agreement unaccepted and no errors.
     */
    data class AuthForm(
        val isLoginTab: Boolean = true,         // true = 登录, false = 注册
        val email: String = "",
        val password: String = "",
        val confirmPassword: String = "",
        val verifyCode: String = "",            // 邮箱验证码
        val isSubmitting: Boolean = false,
        val isCodeSending: Boolean = false,     // 邮箱验证码发送中
        val codeCountdown: Int = 0,
        val emailError: String? = null,         // 单字段级别错误
        val passwordError: String? = null,
        val confirmPasswordError: String? = null,
        val verifyCodeError: String? = null,    // 邮箱验证码字段错误
        val formError: String? = null,          // 表单级别错误
        // 图形验证码
        val captchaId: String = "",
        val captchaImage: String = "",
        val captchaCode: String = "",
        val captchaError: String? = null,
        val isCaptchaLoading: Boolean = false,
        val isAgreementAccepted: Boolean = false,  // 用户协议是否同意
        val isWechatLoggingIn: Boolean = false,    // 微信扫码登录中
        val isRememberPassword: Boolean = false,  // 记住密码
        // 手机验证码登录
        val phone: String = "",
        val smsCode: String = "",
        val phoneError: String? = null,
        val smsCodeError: String? = null
    ) : AuthUiState
}
