/*
 * Draws the create-button text for the key dialog as a composable object.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

internal class CreateMcpKeyDialogCreateLabel(
    private val isLoading: Boolean
) {
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        // The isLoading flag is fixed when the object is built: true shows the creating text,
        // false the create text.
        AppText(text = if (isLoading) "创建中..." else "创建")
    }
}
