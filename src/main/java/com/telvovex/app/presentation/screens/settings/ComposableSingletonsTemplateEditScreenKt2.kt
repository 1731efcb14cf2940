/*
 * Keeps one shared composable that shows a fixed label through AppText, taking no parameters.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsTemplateEditScreenKt2 {
  /**
   * JvmField exposes the lambda as a plain static field without a getter.
   */
  @kotlin.jvm.JvmField
  val lambda_2: @Composable () -> Unit = {
    AppText("\u6a21\u677f\u540d\u79f0")
  }
}
