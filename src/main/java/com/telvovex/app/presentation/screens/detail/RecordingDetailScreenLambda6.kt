/*
 * Draws the filled vertical three-dot icon, passing "更多" (more) through localizedText as the
 * Icon's content description, which accessibility services read aloud.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal val RecordingDetailScreenLambda6: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, localizedText("更多"))
}
