/*
 * Holds a parameterless composable lambda that renders one fixed label through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val addHotwordTitle: @Composable (() -> Unit) = {
  AppText(text = "添加热词")
}
