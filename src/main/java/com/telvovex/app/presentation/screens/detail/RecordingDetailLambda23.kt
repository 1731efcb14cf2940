/*
 * Holds a composable lambda with no receiver that shows the "修改标题" (edit title) text through
 * AppText, for plain content slots.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda23 {
    val lambda23Content: @Composable () -> Unit = { AppText("修改标题") }
}
