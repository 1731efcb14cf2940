/*
 * Request body with the old password, the new password and a confirmation copy.
 */
package com.telvovex.app.data.backend

data class BackendUpdatePasswordRequest(
    val oldPassword: String,
    val newPassword: String,
    val confirmPassword: String,
)
