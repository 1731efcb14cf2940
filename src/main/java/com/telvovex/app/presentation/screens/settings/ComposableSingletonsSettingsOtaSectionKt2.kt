/*
 * Draws the same icon, gap and label row as ComposableSingletonsSettingsOtaSectionKt1, and only
 * the label text differs.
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

@Suppress("UnusedReceiverParameter")
internal val ComposableSingletonsSettingsOtaSectionKt2: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(18.dp))
  Spacer(Modifier.width(8.dp))
  AppText(text = "\u7ACB\u5373\u5347\u7EA7")
}
