/*
 * Callable that starts the charging-not-enabled snackbar in a coroutine, so a plain click handler
 * can trigger the suspend call.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchChargingNotEnabledSnackbar(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : Function0<Unit> {
    override fun invoke() {
        // Returns immediately; showSnackbar suspends inside the launched job.
        scope.launch { showChargingNotEnabledSnackbar(snackbarHostState) }
    }
}
