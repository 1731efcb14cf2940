/*
 * Defines a row body that shows a single text label with no icon.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

/**
 * The row has no spacing or modifier.
 */
@Suppress("UnusedReceiverParameter")
internal val ComposableSingletonsSettingsOtaSectionKt5: @Composable RowScope.() -> Unit = {
  AppText(text = "\u8FD4\u56DE")
}
