/*
 * Holds a composable lambda with no receiver that shows the "修改发言者名称" (edit speaker name) label
 * through AppText.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda3 {
    val lambda3Content: @Composable () -> Unit = { AppText("修改发言者名称") }
}
