/*
 * Keeps one composable that renders a fixed hint in a smaller text style.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs2 {
    /**
     * Reads bodySmall from MaterialTheme when composed, so the style follows whichever theme is
     * active.
     */
    private val lambda10: @Composable () -> Unit = {
        AppText(
            text = "最多 20 个字符",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    fun getLambda10(): @Composable () -> Unit = lambda10
}
