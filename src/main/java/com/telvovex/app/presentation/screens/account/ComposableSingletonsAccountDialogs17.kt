/*
 * Holds one composable with no receiver that shows a fixed label, reused across every call to its
 * getter.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs17 {
    private val lambda24: @Composable () -> Unit = {
        AppText(text = "确认新密码")
    }

    fun getLambda24(): @Composable () -> Unit = lambda24
}
