/*
 * Draws a compact label: a 16 dp AutoAwesome icon, a 4 dp gap, then a fixed string in labelSmall
 * style.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText

/**
 * Private RowScope extension: callable only from this file and only inside a Row.
 */
@Composable
private fun RowScope.AiOptimizeLabel() {
    // No contentDescription, so accessibility services skip the icon and rely on the text after
    // it.
    Icon(
        imageVector = Icons.Default.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    AppText(
        "\u7528AI\u4F18\u5316",
        style = MaterialTheme.typography.labelSmall
    )
}
