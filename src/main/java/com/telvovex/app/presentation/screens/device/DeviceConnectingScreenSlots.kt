package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Composable wrappers for the static lambdas of the connecting screen.
public object DeviceConnectingScreenSlots {
  /**
   * Each wrapper captures nothing, so one instance serves every composition; the wrapped body
   * reads no state.
   */
  internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsDeviceConnectingScreenKt1() }

  internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsDeviceConnectingScreenKt2() }

  internal val lambda_3: @Composable RowScope.() -> Unit = { ComposableSingletonsDeviceConnectingScreenKt3(this) }
}
