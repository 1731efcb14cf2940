/*
 * Holds a composable lambda with no receiver that shows the "录音背景介绍" (recording background
 * introduction) label through AppText.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda28 {
    val lambda28Content: @Composable () -> Unit = { AppText("录音背景介绍") }
}
