/*
 * Emits the fixed text "分享录音文件" (share the recording file) through one AppText call, with no
 * parameters.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

internal object RecordingDetailScreenLambda10 {
    @Composable
    public fun invoke() {
      AppText(text = "分享录音文件")
    }
}
