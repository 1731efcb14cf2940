package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.AppText
import kotlin.jvm.internal.Lambda

/**
 * Holds no captured values, which lets a single object be reused.
 */
internal object ComposableSingletonsDeviceDetailScreenKt6 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    AppText(text = "解绑后需要重新配对才能使用该设备，是否继续？")
  }
}
