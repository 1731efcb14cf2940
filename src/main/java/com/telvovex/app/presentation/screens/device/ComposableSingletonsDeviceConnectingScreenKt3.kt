package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

/**
 * Takes the RowScope receiver, so this fits a Row-scoped content slot.
 */
internal object ComposableSingletonsDeviceConnectingScreenKt3 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    AppText(text = "取消")
  }
}
