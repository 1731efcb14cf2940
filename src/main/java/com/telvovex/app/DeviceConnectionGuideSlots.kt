package com.telvovex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas that fill the device connection guides' slots (DeviceConnectionGuide.kt).
 */
object DeviceConnectionGuideSlots {
  // Back arrow icon for the top bar navigation button.
  internal val permissionGuideBackIcon: @Composable () -> Unit = {
    ComposableSingletonsMainActivityLambda1()
  }

  // Label of the "skip connecting" text button.
  internal val permissionGuideSkipLabel: @Composable RowScope.() -> Unit = {
    ComposableSingletonsMainActivityLambda2(this)
  }

  // Back arrow icon for the top bar navigation button.
  internal val bluetoothGuideBackIcon: @Composable () -> Unit = {
    ComposableSingletonsMainActivityLambda3()
  }

  // Label of the "skip connecting" text button.
  internal val bluetoothGuideSkipLabel: @Composable RowScope.() -> Unit = {
    ComposableSingletonsMainActivityLambda4(this)
  }
}
