/*
 * RowScope composable that renders the label "知道了" (got it) through AppText, so it fits a Material
 * 3 button's content slot.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda18: @Composable RowScope.() -> Unit = {
    AppText(text = "知道了")
}
