package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Composable wrappers for the static lambdas of the detail screen.
public object DeviceDetailScreenSlots {
  /**
   * Each entry captures nothing, so one instance serves every composition; the wrapped bodies read
   * no state.
   */
  internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsDeviceDetailScreenKt1() }

  internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsDeviceDetailScreenKt2() }

  internal val lambda_3: @Composable RowScope.() -> Unit = { ComposableSingletonsDeviceDetailScreenKt3(this) }

  /**
   * Entries 3 and 4 take a RowScope receiver, so they only fit Row-scoped slots; the other four
   * take none.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit = { ComposableSingletonsDeviceDetailScreenKt4(this) }

  internal val lambda_5: @Composable () -> Unit = { ComposableSingletonsDeviceDetailScreenKt5() }

  internal val lambda_6: @Composable () -> Unit = { ComposableSingletonsDeviceDetailScreenKt6() }
}
