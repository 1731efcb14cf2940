/*
 * Composable lambda that shows the fixed text "确认退出登录" (confirm logout) through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda27: @Composable () -> Unit = {
    AppText(text = "确认退出登录")
}
