/*
 * Keeps one shared composable that draws the back-arrow icon, with a description passed through
 * localizedText for screen readers.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal object ComposableSingletonsTemplateEditScreenKt1 {
  /**
   * The object creates this lambda once, so callers share the same instance, and localizedText is
   * called each time it composes.
   */
  @JvmField
  val lambda_1: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = localizedText("\u8fd4\u56de"))
  }
}
