package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composable

// Composable wrappers for the static lambdas of the device list screen.
public object DeviceListScreenSlots {
  /**
   * Each wrapper captures nothing, so one instance serves every composition; the wrapped body
   * reads no state.
   */
  internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsDeviceListScreenKt1() }

  internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsDeviceListScreenKt2() }
}
