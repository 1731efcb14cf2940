/*
 * Draws the settings back arrow as an icon button that calls the supplied back callback when
 * clicked.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * SettingsScreen.kt 中返回按钮 IconButton 包装内容。
 */
internal class SettingsBackButton(
    private val onBackClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBackClick,
        ) {
            // The auto-mirrored arrow flips direction in right-to-left layouts, and it has no
            // content description of its own.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
