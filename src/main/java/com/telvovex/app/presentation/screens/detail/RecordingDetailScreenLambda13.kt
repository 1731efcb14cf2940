/*
 * Emits the fixed label "转写" (transcribe) through AppText, with no scope receiver, parameters or
 * state.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

internal object RecordingDetailScreenLambda13 {
    @Composable
    public fun invoke() {
      AppText(text = "转写")
    }
}
