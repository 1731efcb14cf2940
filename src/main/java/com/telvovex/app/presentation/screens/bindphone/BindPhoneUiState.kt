/*
 * Immutable state for the phone-binding form: the entered phone and SMS code, their errors,
 * progress flags, countdown and success.
 */
package com.telvovex.app.presentation.screens.bindphone

/**
 * The defaults describe an empty, idle form, and the data class's copy lets one field change
 * without altering the others.
 */
data class BindPhoneUiState(
    val phone: String = "",
    val smsCode: String = "",
    val phoneError: String? = null,
    val smsCodeError: String? = null,
    val formError: String? = null,
    val isCodeSending: Boolean = false,
    val codeCountdown: Int = 0,
    val isSubmitting: Boolean = false,
    val bindSuccess: Boolean = false
)
