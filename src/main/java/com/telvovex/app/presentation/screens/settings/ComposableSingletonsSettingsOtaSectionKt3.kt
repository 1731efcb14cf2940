/*
 * Defines a row body that shows one text label and nothing else.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

/**
 * Its label text is identical to ComposableSingletonsSettingsOtaSectionKt4.
 */
@Suppress("UnusedReceiverParameter")
internal val ComposableSingletonsSettingsOtaSectionKt3: @Composable RowScope.() -> Unit = {
  AppText(text = "\u53D6\u6D88")
}
