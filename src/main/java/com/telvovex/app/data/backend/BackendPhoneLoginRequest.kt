/*
 * Carries a phone number and a code together as one login request.
 */
package com.telvovex.app.data.backend

data class BackendPhoneLoginRequest(
    val phone: String,
    val code: String,
)
