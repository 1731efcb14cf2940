/*
 * Draws the nickname save-button content as a composable object, choosing it from an isUpdating
 * flag fixed when the object is built.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText

internal class EditNicknameDialogSaveLabel(
    private val isUpdating: Boolean
) {
    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        // While updating, the label shows a small spinner, a gap and the saving text; otherwise it
        // shows only the save text.
        if (isUpdating) {
            // The indicator has no progress value, so it spins without end; at 16 dp with a 2 dp
            // stroke it stays small beside the text.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            // Adds an 8 dp gap between the spinner and the text.
            Spacer(Modifier.width(8.dp))
            AppText(text = "保存中...")
        } else {
            AppText(text = "保存")
        }
    }
}
