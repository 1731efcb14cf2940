/*
 * Pairs a phone number with a captcha id and a captcha code for one request.
 */
package com.telvovex.app.data.backend

data class BackendPhoneVerificationCodeRequest(
    val phone: String,
    val captchaId: String,
    val captchaCode: String,
)
