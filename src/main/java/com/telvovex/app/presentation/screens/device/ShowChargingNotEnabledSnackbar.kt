/*
 * Suspends until the fixed charging-not-enabled message leaves the snackbar host.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChargingNotEnabledSnackbar(snackbarHostState: SnackbarHostState) {
  snackbarHostState.showSnackbar(message = "该设备未开通充电功能")
}
