package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.AppText
import kotlin.jvm.internal.Lambda

/**
 * Arity 2 matches Function2's Composer and changed-flags parameters; the body reads neither.
 */
internal object ComposableSingletonsDeviceConnectingScreenKt1 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    AppText(text = "连接设备")
  }
}
