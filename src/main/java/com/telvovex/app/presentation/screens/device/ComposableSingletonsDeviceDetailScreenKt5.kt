package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.AppText
import kotlin.jvm.internal.Lambda

/**
 * Fixed text with no inputs, so one shared instance serves every call.
 */
internal object ComposableSingletonsDeviceDetailScreenKt5 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    AppText(text = "确认解绑")
  }
}
