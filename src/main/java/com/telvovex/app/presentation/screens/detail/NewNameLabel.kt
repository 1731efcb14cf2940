/*
 * Draws one fixed string through AppText; unlike the Row labels it needs no scope.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun NewNameLabel() {
    AppText("\u65B0\u540D\u79F0")
}
