/*
 * Holds a composable lambda with no receiver that shows the "选择总结模板" (choose summary template)
 * label through AppText.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda24 {
    val lambda24Content: @Composable () -> Unit = { AppText("选择总结模板") }
}
