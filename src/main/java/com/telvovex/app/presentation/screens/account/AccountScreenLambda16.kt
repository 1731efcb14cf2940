/*
 * Supplies a no-argument composable that renders the fixed text 资料已更新 through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda16: @Composable () -> Unit = @Composable { AppText("资料已更新")}
