/*
 * Keeps one shared composable that shows a fixed version label in the body-medium style and the
 * on-surface-variant colour.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsSettingsScreenKt9 {
  /**
   * The version text is a literal here, while style and colour come from MaterialTheme when it
   * composes and so follow the active theme.
   */
  @JvmField
  val lambda_3: @Composable () -> Unit = {
    AppText(
        "v1.2.4 (124)",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
