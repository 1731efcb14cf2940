package com.telvovex.app.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Light scheme only, matching the window's light Theme.TelvoVex. */
private val TelvoVexColorScheme = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
)

/** The app's Material3 theme: brand colour scheme and the default typography. */
@Composable
fun TelvoVexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = TelvoVexColorScheme,
        typography = Typography(),
        content = content,
    )
}
