/*
 * Defines a closed set of events as one sealed interface, so a when over AuthEvent can be
 * exhaustive with no else branch; text and toggle edits carry their new value, while object cases
 * carry no data.
 */
package com.telvovex.app.presentation.viewmodel

// ===== 事件 =====
sealed interface AuthEvent {
    data object LoadCaptcha : AuthEvent
    data object SwitchTab : AuthEvent
    /**
     * As data classes, two events holding equal values compare equal.
     */
    data class OnEmailChange(val value: String) : AuthEvent
    data class OnPhoneChange(val value: String) : AuthEvent
    data class OnPasswordChange(val value: String) : AuthEvent
    data class OnConfirmPasswordChange(val value: String) : AuthEvent
    data class OnCaptchaCodeChange(val value: String) : AuthEvent
    data class OnVerifyCodeChange(val value: String) : AuthEvent
    data class OnSmsCodeChange(val value: String) : AuthEvent
    data class OnRememberPasswordChange(val value: Boolean) : AuthEvent
    data class OnAgreementAcceptedChange(val value: Boolean) : AuthEvent
    data object Submit : AuthEvent
    data object SendVerifyCode : AuthEvent
    data object SendSmsCode : AuthEvent
    data object PhoneLogin : AuthEvent
    data object WeChatLogin : AuthEvent
    data object ClearError : AuthEvent
    /**
     * The only case with two fields, carrying an id together with its image string.
     */
    data class CaptchaLoaded(val captchaId: String, val image: String) : AuthEvent
}
