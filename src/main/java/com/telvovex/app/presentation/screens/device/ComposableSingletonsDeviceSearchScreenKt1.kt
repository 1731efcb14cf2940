package com.telvovex.app.presentation.screens.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

/**
 * Stateless object taking no parameters; the AutoMirrored arrow flips in right-to-left layouts and its
 * description goes through localizedText.
 */
internal object ComposableSingletonsDeviceSearchScreenKt1 {
  @Composable
  operator fun invoke() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizedText("返回"))
  }
}
