/*
 * Draws the confirm-button text for the change-password dialog as a composable object.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

internal class ChangePasswordDialogConfirmLabel(
    private val isLoading: Boolean
) {
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        // The isLoading flag is fixed when the object is built: true shows the saving text, false
        // the save text.
        AppText(text = if (isLoading) "保存中..." else "保存")
    }
}
