/*
 * Renders the "删除" (delete) label in the theme's error color; the RowScope receiver matches the
 * content slot type of Material3 buttons.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val RecordingDetailScreenLambda40: @Composable RowScope.() -> Unit = {
    AppText("删除", color = MaterialTheme.colorScheme.error)
}
