/*
 * Holds the email address a verification code should be sent to.
 */
package com.telvovex.app.data.backend

data class BackendSendVerifyCodeRequest(
    val email: String,
)
