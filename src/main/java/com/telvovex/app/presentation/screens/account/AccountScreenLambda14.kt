/*
 * Supplies a no-argument composable that shows the fixed failure message through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda14: @Composable () -> Unit = @Composable { AppText("Skill API Key 操作失败")}
