/*
 * Wraps a back-arrow icon button as a callable composable that fires the given click callback.
 */
package com.telvovex.app.presentation.screens.task

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button used as [androidx.compose.material3.TopAppBar]'s navigation icon.
 */
internal class TopBarBackButton(
    private val onBackClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBackClick) {
            // The content description is the label screen readers announce for this button.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
