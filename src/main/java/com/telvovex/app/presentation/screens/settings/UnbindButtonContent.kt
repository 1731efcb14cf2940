/*
 * Draws the unbind button's content inside a row, with a small spinner before the label while an
 * unbind is running.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText

internal class UnbindButtonContent(private val uiState: State<SettingsUiState>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the State here makes the row recompose when isUnbinding flips, so the spinner
        // comes and goes on its own.
        if (uiState.value.isUnbinding) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onError,
                strokeWidth = 2.dp
            )
            // Added only with the spinner, so the idle label has no leading gap.
            Spacer(Modifier.width(8.dp))
        }
        // The label is shown in both states.
        AppText("解除绑定")
    }
}
