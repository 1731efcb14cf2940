/*
 * Defines a row body that shows a single text label with no icon.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

/**
 * The label mixes escaped characters with the plain word WiFi.
 */
@Suppress("UnusedReceiverParameter")
internal val ComposableSingletonsSettingsOtaSectionKt6: @Composable RowScope.() -> Unit = {
  AppText(text = "\u8FDE\u63A5 WiFi")
}
