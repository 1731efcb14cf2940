package com.telvovex.app.presentation.screens.auth

import com.telvovex.app.presentation.viewmodel.AuthEvent

internal class AuthFormSwitchToLoginTab(
    private val onEvent: (AuthEvent) -> Unit
) : () -> Unit {
    /**
     * Sends SwitchTab, which names no target tab, exactly as AuthFormSwitchToRegisterTab does.
     */
    override fun invoke() {
        onEvent(AuthEvent.SwitchTab)
    }
}
