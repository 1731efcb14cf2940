/*
 * Renders a top-bar add icon button that forwards each tap to onCreateClick, and because invoke
 * extends RowScope it can only be called inside a Row-based actions slot.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class HotwordCreateAction(
    private val onCreateClick: () -> Unit,
) {
    /** Renders the create button in the top bar actions area. */
    @Composable
    fun RowScope.invoke() {
        IconButton(onClick = onCreateClick) {
            // The string labels the icon for accessibility services.
            Icon(Icons.Default.Add, contentDescription = "创建词表")
        }
    }
}
