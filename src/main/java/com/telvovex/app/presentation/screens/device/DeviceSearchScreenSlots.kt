package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composable

// Composable wrapper for the static lambda of the search screen.
public object DeviceSearchScreenSlots {
  /**
   * Only wrapper in this object; the icon body reads no state.
   */
  internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsDeviceSearchScreenKt1() }
}
