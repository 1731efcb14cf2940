/*
 * Emits the fixed label "删除" (delete) through AppText, with no scope receiver, parameters or
 * state.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

internal object RecordingDetailScreenLambda11 {
    @Composable
    public fun invoke() {
      AppText(text = "删除")
    }
}
