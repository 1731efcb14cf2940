/*
 * One stored composable lambda renders a fixed label, and the getter hands back that instance each
 * time.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs15 {
    private val lambda22: @Composable () -> Unit = {
        AppText(text = "新密码")
    }

    fun getLambda22(): @Composable () -> Unit = lambda22
}
