/*
 * Draws the back-arrow icon for the hotword edit screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.localizedText

@Composable
internal fun HotwordEditBackIcon() {
    // The localized "返回" (back) text becomes the icon's content description, which screen readers
    // announce.
    Icon(Icons.Default.ArrowBack, localizedText("返回"))
}
