/*
 * Holds a parameterless composable lambda that renders one fixed, longer sentence through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val unbindWarningMessage: @Composable (() -> Unit) = {
  AppText(text = "解绑后需要重新配对才能使用该设备，是否继续？")
}
