/*
 * Draws the list screen's back icon for DeviceListScreenSlots.lambda_2; invoke takes no parameters
 * and captures nothing.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal object ComposableSingletonsDeviceListScreenKt2 {
  @Composable
  operator fun invoke() {
    // The AutoMirrored arrow flips in right-to-left layouts.
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizedText("返回"))
  }
}
