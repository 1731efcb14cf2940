/*
 * Shows the "确认删除" (confirm deletion) text through AppText as a no-argument composable slot.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val RecordingDetailScreenLambda42: @Composable () -> Unit = {
    AppText("确认删除")
}
