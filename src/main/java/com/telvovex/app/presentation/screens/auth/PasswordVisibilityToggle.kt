/*
 * Inverts the password visibility flag on every call, so an even number of calls leaves it
 * unchanged.
 */
package com.telvovex.app.presentation.screens.auth

import androidx.compose.runtime.MutableState

internal class PasswordVisibilityToggle(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }
}
