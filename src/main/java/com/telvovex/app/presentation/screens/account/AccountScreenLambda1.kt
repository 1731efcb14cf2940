/*
 * Supplies a no-argument composable that renders the fixed text 我的 through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda1: @Composable () -> Unit = @Composable { AppText("我的")}
