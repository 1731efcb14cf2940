/*
 * Draws the filled back-arrow icon, passing "返回" (back) through localizedText as the Icon's
 * content description, which accessibility services read aloud.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal val RecordingDetailScreenLambda5: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, localizedText("返回"))
}
