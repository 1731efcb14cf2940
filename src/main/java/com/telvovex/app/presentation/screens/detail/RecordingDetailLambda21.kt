/*
 * Holds a composable lambda with no receiver that shows the "识别语言" (recognition language) label
 * through AppText.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda21 {
    val lambda21Content: @Composable () -> Unit = { AppText("识别语言") }
}
