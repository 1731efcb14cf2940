package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.AppText
import kotlin.jvm.internal.Lambda

/**
 * Arity 2 matches Function2's parameters; the title body reads neither of them.
 */
internal object ComposableSingletonsDeviceDetailScreenKt1 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    AppText(text = "设备详情")
  }
}
