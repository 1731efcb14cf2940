/*
 * Renders the fixed label "保存" (save) through AppText as RowScope content, so it can sit inside a
 * row.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

internal object RecordingDetailScreenLambda1 {
    @Composable
    public fun RowScope.invoke() {
      AppText(text = "保存")
    }
}
