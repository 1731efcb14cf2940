/*
 * Shows the "取消" (cancel) label through AppText as RowScope content, the receiver type a Material3
 * button's content slot takes.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val RecordingDetailScreenLambda41: @Composable RowScope.() -> Unit = {
    AppText("取消")
}
