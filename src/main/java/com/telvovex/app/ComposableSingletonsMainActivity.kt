package com.telvovex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the screens in MainActivity.
 */
object `ComposableSingletons$MainActivityKt` {
  // Back arrow icon for the top bar navigation button.
  internal val lambda_1: @Composable () -> Unit = {
    ComposableSingletonsMainActivityLambda1()
  }

  // Label of the "skip connecting" text button.
  internal val lambda_2: @Composable RowScope.() -> Unit = {
    ComposableSingletonsMainActivityLambda2(this)
  }

  // Back arrow icon for the top bar navigation button.
  internal val lambda_3: @Composable () -> Unit = {
    ComposableSingletonsMainActivityLambda3()
  }

  // Label of the "skip connecting" text button.
  internal val lambda_4: @Composable RowScope.() -> Unit = {
    ComposableSingletonsMainActivityLambda4(this)
  }
}
