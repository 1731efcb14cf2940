/*
 * Shows the bound phone number, masked, as a settings row's trailing value, or a localized label
 * when none is bound.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telvovex.app.presentation.components.SettingsValueTrailing
import com.telvovex.app.presentation.localization.localizedText

internal class BoundPhoneValueContent(
    private val uiState: State<AccountUiState>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null session, a null phone or a blank phone all fall back to the label, so only
        // non-blank numbers reach maskPhone.
        val boundPhone = uiState.value.session?.phone
            ?.takeIf { it.isNotBlank() }
            ?.let(::maskPhone)
            ?: localizedText("未绑定")
        SettingsValueTrailing(
            value = boundPhone
        )
    }
}
