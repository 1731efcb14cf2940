/*
 * Shows a CheckCircle icon tinted with the theme's primary color, with no size set.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

@Composable
internal fun SaveIcon() {
    // The description goes through localizedText rather than AppText because contentDescription
    // takes a String, not composable content.
    Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = localizedText("\u4FDD\u5B58"),
        tint = MaterialTheme.colorScheme.primary
    )
}
