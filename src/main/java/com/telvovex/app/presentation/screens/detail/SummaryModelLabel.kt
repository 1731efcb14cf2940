/*
 * Draws one fixed string through AppText in the default style, with no scope needed.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun SummaryModelLabel() {
    AppText("\u9009\u62E9\u603B\u7ED3\u6A21\u578B")
}
