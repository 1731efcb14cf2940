/*
 * Provides a RowScope composable that draws an add icon button which passes a sentinel id, not a
 * real template id, to onEditTemplate.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class NewTemplateAction(private val onEditTemplate: (Long) -> Unit) {
    @Composable
    fun RowScope.invoke() {
        // An id of -1 opens the editor without an existing template
        IconButton(onClick = { onEditTemplate(-1L) }) {
            // No content description is given, so the icon has no spoken label.
            Icon(Icons.Default.Add, null)
        }
    }
}
