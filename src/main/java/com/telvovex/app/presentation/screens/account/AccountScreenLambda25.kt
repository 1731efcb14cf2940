/*
 * RowScope composable that renders the label "退出" (exit) through AppText. It is colored with the
 * theme's error color to flag the action as destructive.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda25: @Composable RowScope.() -> Unit = {
    AppText(
        text = "退出",
        color = MaterialTheme.colorScheme.error
    )
}
