/*
 * Shows the "分享转写" (share transcript) text through AppText as a no-argument composable slot.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val RecordingDetailScreenLambda8: @Composable () -> Unit = {
    AppText("分享转写")
}
