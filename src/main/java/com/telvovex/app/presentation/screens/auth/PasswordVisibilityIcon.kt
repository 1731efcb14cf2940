/*
 * Renders the password field's visibility icon from caller-owned Boolean state. The code is the
 * same as ConfirmPasswordVisibilityIcon, so a change to one may need to be made in the other.
 */
package com.telvovex.app.presentation.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvovex.app.presentation.localization.localizedText

internal class PasswordVisibilityIcon(
    private val state: MutableState<Boolean>
) {
    /**
     * invoke is not an operator, so callers write icon.invoke(). Reading state.value here
     * subscribes the icon to recomposition when the state changes.
     */
    @Composable
    fun invoke() {
        // True selects VisibilityOff with the first localized string as its description. False
        // selects Visibility with the second string.
        Icon(
            imageVector = if (state.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = localizedText(if (state.value) "隐藏密码" else "显示密码")
        )
    }
}
