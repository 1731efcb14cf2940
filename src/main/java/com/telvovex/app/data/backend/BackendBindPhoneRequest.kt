/*
 * Pairs a phone number with its code for a binding request.
 */
package com.telvovex.app.data.backend

data class BackendBindPhoneRequest(
    val phone: String,
    val code: String
)
