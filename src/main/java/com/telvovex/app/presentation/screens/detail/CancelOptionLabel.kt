/*
 * Draws the same fixed string as CancelLabel via AppText, usable only inside a Row.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun RowScope.CancelOptionLabel() {
    AppText("\u53D6\u6D88")
}
