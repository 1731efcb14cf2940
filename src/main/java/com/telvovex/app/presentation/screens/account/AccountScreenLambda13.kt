/*
 * Supplies a RowScope composable for Row-scoped slot content that renders the fixed text 知道了
 * through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda13: @Composable RowScope.() -> Unit = @Composable { AppText("知道了")}
