/*
 * Shows an error in a snackbar, suspending until it is dismissed, then clears that error from the
 * view model state.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTemplateErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    error: String,
    viewModel: TemplateManageViewModel
) {
    snackbarHostState.showSnackbar(error)
    viewModel.clearError()
}
