/*
 * Keeps one shared composable that draws the filled add icon, with a description passed through
 * localizedText for screen readers.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal object ComposableSingletonsTemplateManageScreenKt3 {
  /**
   * Only the icon is drawn here, so any click handling or surrounding button must come from the
   * place that uses it.
   */
  @kotlin.jvm.JvmField
  val lambda_3: @Composable () -> Unit = {
    Icon(Icons.Default.Add, contentDescription = localizedText("\u65b0\u589e\u6a21\u677f"))
  }
}
