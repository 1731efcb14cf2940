/*
 * Stores a single RowScope-receiver lambda that shows a fixed label via AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

object ComposableSingletonsAccountDialogs10 {
    /**
     * Can only be invoked where a RowScope is supplied, such as Material3 button content.
     */
    private val lambda18: @Composable RowScope.() -> Unit = {
        AppText(text = "取消")
    }

    fun getLambda18(): @Composable RowScope.() -> Unit = lambda18
}
