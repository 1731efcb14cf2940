/*
 * Fills the whole screen with a Surface in the theme's background colour and renders the root
 * content inside it.
 */
package com.telvovex.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun MainActivity.OnCreateSurface() {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Sits inside the Surface so the root content draws over that background.
        OnCreateRootContent()
    }
}
