package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.AppText
import kotlin.jvm.internal.Lambda

/**
 * Arity 3 covers the RowScope receiver, so this fits a Row-scoped content slot.
 */
internal object ComposableSingletonsDeviceConnectingScreenKt3 : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    AppText(text = "取消")
  }
}
