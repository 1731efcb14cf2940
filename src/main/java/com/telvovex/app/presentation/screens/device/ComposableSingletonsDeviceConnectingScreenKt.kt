package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Keyed composable wrappers for the static lambdas of the connecting screen.
public object `ComposableSingletons$DeviceConnectingScreenKt` {
  /**
   * The first argument is the group key started each time this lambda runs; false marks it
   * untracked, since the wrapped body reads no state.
   */
  @Suppress("UNCHECKED_CAST")
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(596416650, false, ComposableSingletonsDeviceConnectingScreenKt1) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1409579625, false, ComposableSingletonsDeviceConnectingScreenKt2) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-37698053, false, ComposableSingletonsDeviceConnectingScreenKt3) as Function3<RowScope, Composer, Int, Unit>
}
