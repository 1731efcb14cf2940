/*
 * Renders a top-bar back arrow as an icon button that passes each tap straight to onBackClick, and
 * invoke must be called from composable code.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class HotwordBackButton(
    private val onBackClick: () -> Unit,
) {
    /** Renders the back arrow button in the top bar. */
    @Composable
    fun invoke() {
        IconButton(onClick = onBackClick) {
            // The description string labels the icon-only button for accessibility services.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
