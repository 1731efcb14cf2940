/*
 * Shows the "确定" (confirm) label through AppText as RowScope content, matching a Material3
 * button's content slot type.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val RecordingDetailScreenLambda44: @Composable RowScope.() -> Unit = {
    AppText("确定")
}
