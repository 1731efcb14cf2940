/*
 * Shows a fixed sentence through AppText and takes no parameters; DeviceDetailScreenSlots.lambda_6
 * wraps it for reuse.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsDeviceDetailScreenKt6 {
  @Composable
  operator fun invoke() {
    AppText(text = "解绑后需要重新配对才能使用该设备，是否继续？")
  }
}
