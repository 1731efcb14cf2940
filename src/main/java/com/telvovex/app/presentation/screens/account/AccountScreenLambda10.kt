/*
 * Supplies a RowScope composable, usable as Row-scoped slot content, that renders the fixed text
 * 关闭 through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda10: @Composable RowScope.() -> Unit = @Composable { AppText("关闭")}
