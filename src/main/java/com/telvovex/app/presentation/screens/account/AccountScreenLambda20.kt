/*
 * Composable lambda that shows through AppText that the login password changed and the new one is
 * needed at next login.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda20: @Composable () -> Unit = {
    AppText(text = "登录密码修改成功，下次登录请使用新密码。")
}
