/*
 * Shows a centred usage hint as one lazy list item: tap a timestamp to play, tap a speaker to
 * rename in bulk, and double-tap content to edit.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText

internal object RecordingDetailScreenLambda16 {
    @Composable
    public fun LazyItemScope.invoke() {
      AppText(
        text = "点击时间戳播放 · 点击发言者批量改名 · 双击内容编辑",
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center
      )
    }
}
