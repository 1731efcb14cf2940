/*
 * Collects seven RowScope composable lambdas for the settings OTA section into one object, so each
 * slot reuses a single shared instance.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each field points at the top-level value with the same numeric suffix. lambda_3 and lambda_4
 * show identical labels but are separate instances.
 */
internal object ComposableSingletonsSettingsOtaSectionKt {
  @JvmField
  val lambda_1: @Composable RowScope.() -> Unit = ComposableSingletonsSettingsOtaSectionKt1

  @JvmField
  val lambda_2: @Composable RowScope.() -> Unit = ComposableSingletonsSettingsOtaSectionKt2

  @JvmField
  val lambda_3: @Composable RowScope.() -> Unit = ComposableSingletonsSettingsOtaSectionKt3

  @JvmField
  val lambda_4: @Composable RowScope.() -> Unit = ComposableSingletonsSettingsOtaSectionKt4

  @JvmField
  val lambda_5: @Composable RowScope.() -> Unit = ComposableSingletonsSettingsOtaSectionKt5

  @JvmField
  val lambda_6: @Composable RowScope.() -> Unit = ComposableSingletonsSettingsOtaSectionKt6

  @JvmField
  val lambda_7: @Composable RowScope.() -> Unit = ComposableSingletonsSettingsOtaSectionKt7
}
