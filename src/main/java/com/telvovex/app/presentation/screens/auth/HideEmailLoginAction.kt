/*
 * Forces the shared flag to false. Repeated calls leave it false, unlike the inverting toggles.
 */
package com.telvovex.app.presentation.screens.auth

import androidx.compose.runtime.MutableState

internal class HideEmailLoginAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.value = false
    }
}
