/*
 * Draws a back-arrow icon button that calls the supplied callback when tapped; it holds no state
 * and leaves navigation to the caller.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun BackNavigationContent(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }
}
