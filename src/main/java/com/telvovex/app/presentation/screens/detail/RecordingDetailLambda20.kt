/*
 * Holds a row-scoped composable that shows "取消" (Cancel) through AppText; it can be passed
 * wherever a RowScope.() -> Unit slot is expected.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda20 {
    val lambda20Content: @Composable RowScope.() -> Unit = { AppText("取消") }
}
