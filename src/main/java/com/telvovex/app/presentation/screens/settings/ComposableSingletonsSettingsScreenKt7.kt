/*
 * Keeps one shared composable row content that shows a fixed label through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsSettingsScreenKt7 {
  /**
   * JvmField makes this a plain static field with no getter, and RowScope means it only runs
   * inside a Row-based slot.
   */
  @JvmField
  val lambda_15: @Composable RowScope.() -> Unit = {
    AppText("\u6dfb\u52a0")
  }
}
