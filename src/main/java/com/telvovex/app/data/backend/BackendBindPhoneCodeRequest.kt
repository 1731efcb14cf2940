/*
 * Carries the one phone number for a bind-phone code request.
 */
package com.telvovex.app.data.backend

data class BackendBindPhoneCodeRequest(
    val phone: String
)
