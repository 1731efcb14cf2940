package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

/**
 * Takes the RowScope receiver, so it can fill a Row-scoped slot.
 */
internal object ComposableSingletonsDeviceDetailScreenKt3 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    AppText(text = "解绑")
  }
}
