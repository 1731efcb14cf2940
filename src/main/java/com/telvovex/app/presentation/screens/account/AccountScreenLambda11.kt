/*
 * Supplies a no-argument composable that shows the fixed success message through AppText.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val AccountScreenLambda11: @Composable () -> Unit = @Composable { AppText("API Key 创建成功")}
