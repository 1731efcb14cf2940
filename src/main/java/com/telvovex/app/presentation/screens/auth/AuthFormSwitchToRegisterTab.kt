package com.telvovex.app.presentation.screens.auth

import com.telvovex.app.presentation.viewmodel.AuthEvent

internal class AuthFormSwitchToRegisterTab(
    private val onEvent: (AuthEvent) -> Unit
) : () -> Unit {
    /**
     * Sends SwitchTab, which names no target tab, exactly as AuthFormSwitchToLoginTab does.
     */
    override fun invoke() {
        onEvent(AuthEvent.SwitchTab)
    }
}
