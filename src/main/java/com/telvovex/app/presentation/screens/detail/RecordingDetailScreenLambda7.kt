/*
 * Shows the "修改标题" (edit title) text through AppText as a no-argument composable slot.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val RecordingDetailScreenLambda7: @Composable () -> Unit = {
    AppText("修改标题")
}
