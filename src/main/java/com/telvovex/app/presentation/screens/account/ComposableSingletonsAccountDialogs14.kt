/*
 * Keeps a single composable that emits a fixed prompt string via AppText, returned as-is by its
 * getter.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs14 {
    private val lambda21: @Composable () -> Unit = {
        AppText(text = "请输入当前密码")
    }

    fun getLambda21(): @Composable () -> Unit = lambda21
}
