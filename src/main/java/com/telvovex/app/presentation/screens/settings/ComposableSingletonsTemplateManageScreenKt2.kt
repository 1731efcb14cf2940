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

internal object ComposableSingletonsTemplateManageScreenKt2 {
  /**
   * The object creates this lambda once, so callers share one instance, and the description is
   * looked up again each time it composes.
   */
  @kotlin.jvm.JvmField
  val lambda_2: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = localizedText("\u8fd4\u56de"))
  }
}
