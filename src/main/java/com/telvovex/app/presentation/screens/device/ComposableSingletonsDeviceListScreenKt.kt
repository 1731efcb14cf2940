package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Keyed composable wrappers for the static lambdas of the device list screen.
public object `ComposableSingletons$DeviceListScreenKt` {
  /**
   * Each wrapper carries its own group key; false marks it untracked, as the wrapped body reads no
   * state.
   */
  @Suppress("UNCHECKED_CAST")
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(942609721, false, ComposableSingletonsDeviceListScreenKt1) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1870624186, false, ComposableSingletonsDeviceListScreenKt2) as Function2<Composer, Int, Unit>
}
