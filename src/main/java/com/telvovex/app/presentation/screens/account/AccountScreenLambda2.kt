/*
 * RowScope composable that renders the label "取消" (cancel) through AppText, so it fits a Material
 * 3 button's content slot.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda2: @Composable RowScope.() -> Unit = {
    AppText(text = "取消")
}
