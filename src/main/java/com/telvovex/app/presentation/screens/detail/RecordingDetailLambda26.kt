/*
 * Holds a composable lambda with no receiver that shows the "选择热词表" (choose hot-word list) label
 * through AppText.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda26 {
    val lambda26Content: @Composable () -> Unit = { AppText("选择热词表") }
}
