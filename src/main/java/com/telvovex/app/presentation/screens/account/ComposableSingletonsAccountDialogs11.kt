/*
 * Supplies one shared composable, with no receiver, that shows a fixed label through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs11 {
    private val lambda19: @Composable () -> Unit = {
        AppText(text = "修改密码")
    }

    fun getLambda19(): @Composable () -> Unit = lambda19
}
