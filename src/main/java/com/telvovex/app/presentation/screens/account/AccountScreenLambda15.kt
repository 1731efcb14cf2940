/*
 * Supplies RowScope content with the same output as AccountScreenLambda13, rendering 知道了 through
 * AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda15: @Composable RowScope.() -> Unit = @Composable { AppText("知道了")}
