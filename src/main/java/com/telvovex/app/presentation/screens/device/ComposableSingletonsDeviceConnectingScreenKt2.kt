package com.telvovex.app.presentation.screens.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import com.telvovex.app.presentation.localization.localizedText
import kotlin.jvm.internal.Lambda

internal object ComposableSingletonsDeviceConnectingScreenKt2 : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The back arrow's screen-reader description reuses the cancel label that the text button in
    // the third lambda shows.
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = localizedText("取消"))
  }
}
