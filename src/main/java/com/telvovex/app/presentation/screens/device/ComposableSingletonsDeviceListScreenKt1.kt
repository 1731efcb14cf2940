package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

/**
 * Takes no parameters; with no captured values, one object suffices.
 */
internal object ComposableSingletonsDeviceListScreenKt1 {
  @Composable
  operator fun invoke() {
    AppText(text = "我的设备")
  }
}
