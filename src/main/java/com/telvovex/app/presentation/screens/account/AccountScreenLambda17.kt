/*
 * Composable lambda that shows the fixed text "用户资料修改成功。" (profile updated successfully) through
 * AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda17: @Composable () -> Unit = {
    AppText(text = "用户资料修改成功。")
}
