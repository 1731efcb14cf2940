/*
 * Draws one fixed string through AppText with default style and no modifier.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun TitleLabel() {
    AppText("\u6807\u9898")
}
