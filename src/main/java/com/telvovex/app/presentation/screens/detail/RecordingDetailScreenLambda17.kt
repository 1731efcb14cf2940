/*
 * Draws a check-circle icon tinted with the theme's primary colour, whose content description is
 * "保存" (save) passed through localizedText, so screen readers announce a label.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.localizedText

internal object RecordingDetailScreenLambda17 {
    @Composable
    public fun invoke() {
      Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = "保存".localizedText(),
        tint = MaterialTheme.colorScheme.primary
      )
    }
}
