/*
 * Draws the back-arrow icon for the hotword management screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.localizedText

@Composable
internal fun HotwordManageBackIcon() {
    // Uses the same icon and localized "返回" (back) description as HotwordEditBackIcon.
    Icon(Icons.Default.ArrowBack, localizedText("返回"))
}
