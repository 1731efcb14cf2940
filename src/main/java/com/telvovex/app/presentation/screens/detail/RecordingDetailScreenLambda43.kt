/*
 * Shows, through AppText, the warning that deleting this recording cannot be undone, as a
 * no-argument composable slot.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val RecordingDetailScreenLambda43: @Composable () -> Unit = {
    AppText("确定要删除该录音吗？此操作不可撤销。")
}
