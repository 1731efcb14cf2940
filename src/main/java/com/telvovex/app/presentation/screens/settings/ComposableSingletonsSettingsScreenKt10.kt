/*
 * Defines a ColumnScope composable that draws one settings row with the Info icon and a fixed
 * title, passes null as onClick, and fills the trailing slot with appVersionTrailing.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.components.IconSettingsItem

internal val appVersionItem: @Composable ColumnScope.() -> Unit = {
  IconSettingsItem(
    icon = Icons.Default.Info,
    title = "APP 版本",
    onClick = null,
    trailing = appVersionTrailing
  )
}
