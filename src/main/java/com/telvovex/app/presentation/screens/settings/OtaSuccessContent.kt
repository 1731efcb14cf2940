/*
 * Draws a centered confirmation panel: a title in the primary color, a muted explanation line,
 * then a full-width button. It holds no state of its own. Tapping the button only calls onConfirm,
 * so the caller decides what confirming does.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText

/**
 * The caller's modifier applies only to the outer Column. The button builds its own Modifier, so
 * width or padding passed in never reaches the button.
 */
@Composable
fun OtaSuccessContent(
  onConfirm: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // fillMaxWidth is chained after the caller's modifier. This keeps the column at full width, so
  // CenterHorizontally centers the children across the whole available space.
  Column(
      modifier = modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    AppText(
        text = "升级成功",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // textAlign Center matters only when this line wraps. The column's alignment centers the text
    // block, but not the separate lines inside it.
    AppText(
        text = "设备固件已升级完成",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
    Spacer(modifier = Modifier.height(16.dp))
    Button(
        onClick = onConfirm,
        modifier = Modifier.fillMaxWidth(),
    ) {
      AppText(text = "确定")
    }
  }
}
