/*
 * Provides a RowScope composable that renders the same text as cancelTextButtonLabel and
 * cancelDialogButtonLabel through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
  AppText(text = "取消")
}
