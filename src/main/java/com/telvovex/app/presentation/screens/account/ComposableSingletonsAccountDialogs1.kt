/*
 * Keeps one RowScope content lambda that renders a fixed label through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs1 {
    private val lambda1: @Composable RowScope.() -> Unit = {
        AppText(text = "取消")
    }

    /**
     * Returns the same stored instance on every call.
     */
    fun getLambda1(): @Composable RowScope.() -> Unit = lambda1
}
