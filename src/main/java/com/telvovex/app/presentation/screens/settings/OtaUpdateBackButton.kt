/*
 * Draws a back-arrow icon button that forwards clicks to onBackClick and is disabled while
 * isUpdating is true, so back navigation cannot be triggered during an update.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun OtaUpdateBackButton(
    onBackClick: () -> Unit,
    isUpdating: Boolean
) {
    IconButton(
        onClick = onBackClick,
        enabled = !isUpdating
    ) {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回"
        )
    }
}
