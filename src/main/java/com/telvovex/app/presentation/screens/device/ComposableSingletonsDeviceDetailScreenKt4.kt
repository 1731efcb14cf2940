/*
 * Shows one fixed AppText label; invoke takes the RowScope receiver so
 * DeviceDetailScreenSlots.lambda_4 can fill a Row-scoped slot.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsDeviceDetailScreenKt4 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    AppText(text = "取消")
  }
}
