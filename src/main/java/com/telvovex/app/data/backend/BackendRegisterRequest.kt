/*
 * Holds the sign-up input sent to the backend; nickname and phone are optional and default to
 * null.
 */
package com.telvovex.app.data.backend

data class BackendRegisterRequest(
    val email: String,
    val verificationCode: String,
    val password: String,
    val confirmPassword: String,
    val nickname: String? = null,
    val phone: String? = null,
)
