package com.telvovex.app.presentation.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.AppText
import kotlin.jvm.internal.Lambda

/**
 * Same cancel text as the connecting screen's button, also taking a RowScope receiver.
 */
internal object ComposableSingletonsDeviceDetailScreenKt4 : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    AppText(text = "取消")
  }
}
