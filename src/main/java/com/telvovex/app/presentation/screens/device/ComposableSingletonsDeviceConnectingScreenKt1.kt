package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

/**
 * Takes no parameters, like the title slot it fills; the body reads no state.
 */
internal object ComposableSingletonsDeviceConnectingScreenKt1 {
  @Composable
  operator fun invoke() {
    AppText(text = "连接设备")
  }
}
