/*
 * Defines a row body that draws an 18 dp update icon, an 8 dp gap and a text label, in that order.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText

/**
 * The RowScope receiver is never read; it only lets the lambda fit a RowScope slot, which is why
 * that warning is suppressed.
 */
@Suppress("UnusedReceiverParameter")
internal val ComposableSingletonsSettingsOtaSectionKt1: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(18.dp))
  Spacer(Modifier.width(8.dp))
  AppText(text = "\u68C0\u67E5\u66F4\u65B0")
}
