/*
 * Defines a row body holding one text label, identical to
 * ComposableSingletonsSettingsOtaSectionKt3.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

/**
 * It is kept as a separate instance from Kt3.
 */
@Suppress("UnusedReceiverParameter")
internal val ComposableSingletonsSettingsOtaSectionKt4: @Composable RowScope.() -> Unit = {
  AppText(text = "\u53D6\u6D88")
}
