/*
 * Holds ten composable lambdas in one object, so every caller reads the same instance from a field
 * instead of building a new lambda on each use. The first two take no receiver, and the other
 * eight run in a RowScope.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("RedundantVisibilityModifier", "UnusedReceiverParameter")
internal object ComposableSingletonsOtaUpdateScreenKt {
  @JvmField
  val lambda_1: @Composable () -> Unit = OtaUpdateScreenLambda1

  @JvmField
  val lambda_2: @Composable () -> Unit = OtaUpdateScreenLambda3

  @JvmField
  val lambda_3: @Composable RowScope.() -> Unit = OtaUpdateScreenLambda4

  @JvmField
  val lambda_4: @Composable RowScope.() -> Unit = OtaUpdateScreenLambda5

  @JvmField
  val lambda_5: @Composable RowScope.() -> Unit = OtaUpdateScreenLambda6

  @JvmField
  val lambda_6: @Composable RowScope.() -> Unit = OtaUpdateScreenLambda7

  @JvmField
  val lambda_7: @Composable RowScope.() -> Unit = OtaUpdateScreenLambda8

  @JvmField
  val lambda_8: @Composable RowScope.() -> Unit = OtaUpdateScreenLambda9

  @JvmField
  val lambda_9: @Composable RowScope.() -> Unit = OtaUpdateScreenLambda10

  /**
   * Suffixes do not line up: lambda_10 reads the value ending in 2, and lambda_2 through lambda_9
   * read those ending in 3 through 10.
   */
  @JvmField
  val lambda_10: @Composable RowScope.() -> Unit = OtaUpdateScreenLambda2
}
