/*
 * Keeps one shared composable that shows a fixed label through AppText, taking no parameters.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsTemplateManageScreenKt1 {
  /**
   * Created once with the object, so every caller reuses the same lambda instance.
   */
  @kotlin.jvm.JvmField
  val lambda_1: @Composable () -> Unit = {
    AppText("\u63d0\u793a\u8bcd\u6a21\u677f\u7ba1\u7406")
  }
}
