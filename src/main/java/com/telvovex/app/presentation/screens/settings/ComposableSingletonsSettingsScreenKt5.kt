/*
 * Supplies a parameterless composable that draws the Material Check icon at 14 dp, with its
 * content description passed through localizedText rather than used as a raw string.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.localizedText

internal val selectedIcon: @Composable (() -> Unit) = {
  Icon(
    imageVector = Icons.Default.Check,
    contentDescription = localizedText("选中"),
    modifier = Modifier.size(14.dp)
  )
}
