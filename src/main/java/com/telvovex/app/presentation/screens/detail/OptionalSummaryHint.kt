/*
 * Draws a single fixed, longer hint string through AppText, with no style or modifier passed.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun OptionalSummaryHint() {
    AppText("\u53EF\u9009\uFF0C\u4F1A\u5E2E\u52A9\u751F\u6210\u66F4\u8D34\u5408\u573A\u666F\u7684\u603B\u7ED3")
}
