/*
 * Renders a Material 3 icon button that holds no state and passes each tap straight to the
 * caller's onBackClick.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Back navigation button of the device detail screen.
@Composable
internal fun BackButtonContent(
    onBackClick: () -> Unit,
) {
    IconButton(
      onClick = onBackClick,
    ) {
      // The content description labels the arrow for screen readers.
      Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "返回",
      )
    }
}
