/*
 * Composable lambda that draws the Material Delete icon in the theme's error color, which marks
 * the action as destructive.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.localizedText

/**
 * The size is pinned to 20 dp instead of left to the icon's default. Accessibility services read
 * the description localizedText("删除") (delete), since the icon has no visible label.
 */
internal val AccountScreenLambda22: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = localizedText("删除"),
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.error
    )
}
