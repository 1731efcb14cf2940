package com.telvovex.app.presentation.screens.hotword

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class HotwordErrorSnackbarEffect(
    private val snackbarHostState: SnackbarHostState,
    private val error: String,
    private val viewModel: HotwordViewModel,
) : suspend (CoroutineScope) -> Unit {
    /** Shows the current error snackbar and clears it from view model state. */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        snackbarHostState.showSnackbar(error)
        // Runs only after showSnackbar returns, once the snackbar is dismissed. If the coroutine
        // is cancelled first, the error is not cleared.
        viewModel.clearError()
    }
}
