/*
 * Holds one reusable composable that shows the label "取消" (Cancel) through AppText, typed for
 * slots that take a RowScope receiver.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda2 {
    val lambda2Content: @Composable RowScope.() -> Unit = { AppText("取消") }
}
