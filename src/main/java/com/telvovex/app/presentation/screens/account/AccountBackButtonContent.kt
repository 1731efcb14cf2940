/*
 * Wraps a back-arrow icon button as a value of type `@Composable () -> Unit`, so it can fill a
 * composable slot.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AccountBackButtonContent(
    private val onBackClick: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clicks go straight to the supplied callback, and the button keeps no state.
        IconButton(onClick = onBackClick) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "返回"
            )
        }
    }
}
