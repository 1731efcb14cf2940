/*
 * Shows the error in a snackbar, then clears it in the view model once showSnackbar returns.
 */
package com.telvovex.app.presentation.screens.task

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    error: String,
    viewModel: TranscribeTaskListViewModel
) {
    snackbarHostState.showSnackbar(error)
    viewModel.clearError()
}
