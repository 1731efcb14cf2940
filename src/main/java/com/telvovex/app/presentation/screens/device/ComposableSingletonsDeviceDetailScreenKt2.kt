package com.telvovex.app.presentation.screens.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.localizedText
import kotlin.jvm.internal.Lambda

internal object ComposableSingletonsDeviceDetailScreenKt2 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The AutoMirrored arrow flips in right-to-left layouts; its description goes through
    // localizedText, unlike the AppText strings.
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizedText("返回"))
  }
}
