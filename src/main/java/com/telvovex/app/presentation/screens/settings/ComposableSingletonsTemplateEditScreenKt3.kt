/*
 * Keeps one shared composable that shows a fixed label through AppText, taking no parameters.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsTemplateEditScreenKt3 {
  /**
   * JvmField exposes the lambda as a plain static field without a getter.
   */
  @kotlin.jvm.JvmField
  val lambda_3: @Composable () -> Unit = {
    AppText("\u63d0\u793a\u8bcd\u5185\u5bb9")
  }
}
