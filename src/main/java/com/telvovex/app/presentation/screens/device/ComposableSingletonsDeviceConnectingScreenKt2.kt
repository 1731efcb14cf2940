/*
 * Draws a back-arrow icon for DeviceConnectingScreenSlots.lambda_2; invoke takes no parameters and
 * captures nothing.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal object ComposableSingletonsDeviceConnectingScreenKt2 {
  @Composable
  operator fun invoke() {
    // The description goes through localizedText instead of being passed as a raw string.
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = localizedText("取消"))
  }
}
