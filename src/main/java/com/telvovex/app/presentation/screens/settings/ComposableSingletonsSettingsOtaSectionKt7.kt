/*
 * Defines a row body that shows a single text label with no icon.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

/**
 * Its receiver is unused, like the other label-only rows above.
 */
@Suppress("UnusedReceiverParameter")
internal val ComposableSingletonsSettingsOtaSectionKt7: @Composable RowScope.() -> Unit = {
  AppText(text = "\u91CD\u65B0\u83B7\u53D6")
}
