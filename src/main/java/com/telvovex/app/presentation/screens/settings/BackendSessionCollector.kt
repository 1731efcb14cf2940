/*
 * Receives backend session emissions and mirrors them into the settings view model, resetting the
 * charge session whenever the signed-in user id changes.
 */
package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.data.backend.BackendSession

import kotlinx.coroutines.flow.FlowCollector

class BackendSessionCollector(private val viewModel: SettingsViewModel) : FlowCollector<BackendSession?> {
    override suspend fun emit(backendSession: BackendSession?) {
        val nextUserId = backendSession?.userId
        // A different user invalidates the current charge session
        if (viewModel.activeUserId != nextUserId) {
            viewModel.resetChargeSession()
        }
        // Stored only after the comparison, so each emission is checked against the previous one;
        // signing out after a signed-in user also resets.
        viewModel.activeUserId = nextUserId
        // A null session leaves nickname and email empty and marks the user unauthenticated.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            currentUserNickname = backendSession?.nickname.orEmpty(),
            currentUserEmail = backendSession?.userEmail.orEmpty(),
            isBackendAuthenticated = backendSession != null
        )
    }
}
