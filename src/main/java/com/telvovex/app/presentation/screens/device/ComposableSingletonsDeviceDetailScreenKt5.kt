/*
 * Shows a fixed AppText label and takes no parameters; DeviceDetailScreenSlots.lambda_5 wraps it.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsDeviceDetailScreenKt5 {
  @Composable
  operator fun invoke() {
    AppText(text = "确认解绑")
  }
}
