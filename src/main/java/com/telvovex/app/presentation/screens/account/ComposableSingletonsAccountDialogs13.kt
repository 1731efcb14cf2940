/*
 * Exposes one fixed-text composable through a getter that returns the same stored lambda each
 * time.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs13 {
    private val lambda20: @Composable () -> Unit = {
        AppText(text = "当前密码")
    }

    fun getLambda20(): @Composable () -> Unit = lambda20
}
