/*
 * Holds a parameterless composable lambda that renders one fixed label through AppText as a title.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val selectTranscribeModelTitle: @Composable (() -> Unit) = {
  AppText(text = "选择转写模型")
}
