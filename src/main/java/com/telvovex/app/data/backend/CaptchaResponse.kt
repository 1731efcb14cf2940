/*
 * Pairs a captcha identifier with its image, both as required, non-null strings.
 */
package com.telvovex.app.data.backend

data class CaptchaResponse(
    val captchaId: String,
    val image: String
)
