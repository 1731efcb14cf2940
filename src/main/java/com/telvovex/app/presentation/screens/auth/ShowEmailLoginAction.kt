/*
 * Forces the shared flag to true. Calling it again when the flag is already true changes nothing.
 */
package com.telvovex.app.presentation.screens.auth

import androidx.compose.runtime.MutableState

internal class ShowEmailLoginAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.value = true
    }
}
