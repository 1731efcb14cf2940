/*
 * Holds a RowScope-receiver composable that emits the "取消" (Cancel) text through AppText, for
 * reuse as row-scoped slot content.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda22 {
    val lambda22Content: @Composable RowScope.() -> Unit = { AppText("取消") }
}
