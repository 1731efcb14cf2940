/*
 * Renders the fixed label "取消" (cancel) through AppText as RowScope content, so it can sit inside
 * a row.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

internal object RecordingDetailScreenLambda12 {
    @Composable
    public fun RowScope.invoke() {
      AppText(text = "取消")
    }
}
