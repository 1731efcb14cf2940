/*
 * Holds one row-scoped composable that shows "取消" (Cancel) through AppText, typed RowScope.() ->
 * Unit so it fits row-based slots.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda25 {
    val lambda25Content: @Composable RowScope.() -> Unit = { AppText("取消") }
}
