/*
 * Holds a RowScope content lambda with a fixed AppText label, shared through its getter.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs19 {
    private val lambda3: @Composable RowScope.() -> Unit = {
        AppText(text = "取消")
    }

    /**
     * Every call yields the identical stored lambda.
     */
    fun getLambda3(): @Composable RowScope.() -> Unit = lambda3
}
