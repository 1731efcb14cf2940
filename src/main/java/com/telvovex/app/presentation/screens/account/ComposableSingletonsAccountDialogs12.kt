/*
 * Holds a composable label lambda with no receiver, built once and handed out unchanged by its
 * getter.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs12 {
    private val lambda2: @Composable () -> Unit = {
        AppText(text = "应用语言")
    }

    fun getLambda2(): @Composable () -> Unit = lambda2
}
