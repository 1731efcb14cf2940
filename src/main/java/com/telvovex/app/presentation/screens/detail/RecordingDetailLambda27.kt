/*
 * Holds a row-scoped composable that shows "立即生成" (generate now) through AppText with title
 * typography.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda27 {
    /**
     * titleMedium is read from MaterialTheme during composition, so the style follows whatever
     * theme encloses the caller.
     */
    val lambda27Content: @Composable RowScope.() -> Unit = { AppText("立即生成", style = MaterialTheme.typography.titleMedium) }
}
