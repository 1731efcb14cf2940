/*
 * Holds a parameterless composable lambda that renders one fixed label through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val confirmUnbindTitle: @Composable (() -> Unit) = {
  AppText(text = "确认解绑")
}
