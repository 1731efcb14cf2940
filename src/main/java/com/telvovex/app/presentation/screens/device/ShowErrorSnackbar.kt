package com.telvovex.app.presentation.screens.device

import androidx.compose.material3.SnackbarHostState

// Shows the error, then clears it once the snackbar is gone.
internal suspend fun showErrorSnackbar(
  snackbarHostState: SnackbarHostState,
  error: String,
  viewModel: DeviceManageViewModel,
) {
  snackbarHostState.showSnackbar(message = error)
  // Skipped if cancelled while showing, so the error stays set.
  viewModel.clearError()
}
