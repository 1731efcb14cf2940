/*
 * Provides a RowScope composable, so it fits Row-scoped content slots, that renders one fixed
 * label through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
  AppText(text = "保存")
}
