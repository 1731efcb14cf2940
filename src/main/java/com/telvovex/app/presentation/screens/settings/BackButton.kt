/*
 * Wraps a back-navigation callback as a composable: invoking an instance draws an arrow icon
 * button, without a content description, that calls onBackClick.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackButton(private val onBackClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onBackClick) {
            Icon(Icons.Default.ArrowBack, null)
        }
    }
}
