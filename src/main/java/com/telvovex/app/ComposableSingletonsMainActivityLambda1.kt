/*
 * Draws the default back-arrow icon, with its content description supplied by localizedText;
 * DeviceConnectionGuideSlots.permissionGuideBackIcon invokes this object to fill its slot.
 */
package com.telvovex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal object ComposableSingletonsMainActivityLambda1 {
  @Composable
  operator fun invoke() {
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = localizedText("返回"))
  }
}
