/*
 * Composable lambda that shows the fixed text "操作失败" (operation failed) through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda24: @Composable () -> Unit = {
    AppText(text = "操作失败")
}
