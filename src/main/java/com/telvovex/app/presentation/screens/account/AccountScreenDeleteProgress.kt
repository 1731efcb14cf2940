/*
 * Draws a small progress spinner only while the account state reports that a deletion is running,
 * and draws nothing otherwise.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AccountScreenDeleteProgress(private val uiState: State<AccountUiState>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                if (accountScreenState(uiState).isDeletingAccount) {
                    // Sized at 18dp with a 2dp stroke, the same as the spinners in the settings
                    // card rows.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                }
    }
}
