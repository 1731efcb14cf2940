/*
 * Stores one composable with no receiver that displays a fixed label through AppText, shared by
 * every getter call.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs20 {
    private val lambda4: @Composable () -> Unit = {
        AppText(text = "创建 Skill API Key")
    }

    fun getLambda4(): @Composable () -> Unit = lambda4
}
