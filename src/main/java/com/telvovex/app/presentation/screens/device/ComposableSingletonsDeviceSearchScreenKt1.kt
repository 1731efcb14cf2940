package com.telvovex.app.presentation.screens.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.localizedText
import kotlin.jvm.internal.Lambda

/**
 * Stateless object with arity 2; the AutoMirrored arrow flips in right-to-left layouts and its
 * description goes through localizedText.
 */
internal object ComposableSingletonsDeviceSearchScreenKt1 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizedText("返回"))
  }
}
