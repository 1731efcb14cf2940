/*
 * On each session emission, cancels a running BLE sync when its owner user id or account
 * generation no longer matches. Then it copies the login flag, nickname and avatar into the home
 * UI state.
 */
package com.telvovex.app.presentation.screens.home

import com.telvovex.app.data.backend.BackendSession

import kotlinx.coroutines.flow.FlowCollector

internal class UserSessionCollector(val viewModel: HomeViewModel) : FlowCollector<BackendSession?> {
    override suspend fun emit(userSession: BackendSession?) {
        val syncGeneration = viewModel.bleSyncAccountGeneration
        if (syncGeneration != null) {
            // A null session maps to -1, so logging out cancels any sync unless its owner id is
            // also -1.
            val sessionUserId = userSession?.userId ?: -1L
            if (viewModel.bleSyncOwnerUserId == sessionUserId) {
                if (syncGeneration != viewModel.backendApiClient.accountGeneration) {
                    viewModel.cancelBleSync()
                }
            } else {
                viewModel.cancelBleSync()
            }
        }
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isLoggedIn = userSession != null,
            userName = userSession?.nickname ?: "",
            userAvatarUrl = userSession?.avatarUrl ?: ""
        )
    }
}
