/*
 * Wraps a fixed hint string in a composable lambda that is created when the object initialises and
 * shared by all callers.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs16 {
    private val lambda23: @Composable () -> Unit = {
        AppText(text = "至少 8 位")
    }

    fun getLambda23(): @Composable () -> Unit = lambda23
}
