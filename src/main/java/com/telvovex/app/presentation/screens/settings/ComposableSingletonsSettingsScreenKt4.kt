/*
 * Provides a RowScope composable that renders the same text as cancelButtonLabel and
 * cancelDialogButtonLabel through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
  AppText(text = "取消")
}
