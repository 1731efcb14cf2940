/*
 * Draws a fixed string through AppText in the theme's titleMedium style, as a label callable only
 * inside a Row.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun RowScope.GenerateSummaryLabel() {
    AppText(
        "\u751F\u6210\u603B\u7ED3",
        style = MaterialTheme.typography.titleMedium
    )
}
