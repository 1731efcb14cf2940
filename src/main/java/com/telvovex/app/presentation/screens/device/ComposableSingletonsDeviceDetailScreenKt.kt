package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Keyed composable wrappers for the static lambdas of the detail screen.
public object `ComposableSingletons$DeviceDetailScreenKt` {
  /**
   * Each entry pairs its own group key with an untracked wrapper; the wrapped bodies read no
   * state, so there is nothing to track.
   */
  @Suppress("UNCHECKED_CAST")
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(46820129, false, ComposableSingletonsDeviceDetailScreenKt1) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1744674816, false, ComposableSingletonsDeviceDetailScreenKt2) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1302556446, false, ComposableSingletonsDeviceDetailScreenKt3) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Entries 3 and 4 take a RowScope receiver, so they only fit Row-scoped slots; the other four
   * take none.
   */
  @Suppress("UNCHECKED_CAST")
  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1558032979, false, ComposableSingletonsDeviceDetailScreenKt4) as Function3<RowScope, Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1865345230, false, ComposableSingletonsDeviceDetailScreenKt5) as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(278138931, false, ComposableSingletonsDeviceDetailScreenKt6) as Function2<Composer, Int, Unit>
}
