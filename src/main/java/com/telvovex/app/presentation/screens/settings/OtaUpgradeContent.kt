/*
 * Places the OTA upgrade section in a settings column, passing it the current UI state and action
 * objects that call into the view model.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun ColumnScope.OtaUpgradeContent(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    onNavigateToOtaUpdate: () -> Unit
) {
    // Arguments are positional, so their order must match OtaUpgradeSection's parameters, and new
    // action objects are built on each recomposition.
    OtaUpgradeSection(
        uiState.value,
        CheckOtaManualAction(viewModel),
        ConfirmWifiConnectAction(viewModel),
        CancelOtaUpgradeAction(viewModel),
        ClearSavedOtaAction(viewModel),
        DismissOtaSuccessAction(viewModel),
        DismissOtaErrorAction(viewModel),
        onNavigateToOtaUpdate
    )
}
