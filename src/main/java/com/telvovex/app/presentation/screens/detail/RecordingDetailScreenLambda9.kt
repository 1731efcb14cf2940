/*
 * Shows the "分享总结" (share summary) text through AppText as a no-argument composable slot.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val RecordingDetailScreenLambda9: @Composable () -> Unit = {
    AppText("分享总结")
}
