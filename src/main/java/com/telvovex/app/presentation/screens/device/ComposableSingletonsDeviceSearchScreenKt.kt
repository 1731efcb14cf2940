package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Keyed composable wrapper for the static lambda of the search screen.
public object `ComposableSingletons$DeviceSearchScreenKt` {
  /**
   * Only wrapper in this object; untracked because the icon body reads no state.
   */
  @Suppress("UNCHECKED_CAST")
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-383015867, false, ComposableSingletonsDeviceSearchScreenKt1) as Function2<Composer, Int, Unit>
}
