/*
 * Composable lambda that shows the fixed text "密码已修改" (password changed) through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda19: @Composable () -> Unit = {
    AppText(text = "密码已修改")
}
