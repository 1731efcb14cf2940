/*
 * Provides one stored composable lambda that renders a fixed prompt through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs18 {
    private val lambda25: @Composable () -> Unit = {
        AppText(text = "请再次输入新密码")
    }

    fun getLambda25(): @Composable () -> Unit = lambda25
}
