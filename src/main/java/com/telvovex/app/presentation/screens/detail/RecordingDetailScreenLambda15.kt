/*
 * Lays out row content as an 18 dp icon, an 8 dp gap and a label offering to share with a large AI
 * model for summaries and questions.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText

internal object RecordingDetailScreenLambda15 {
    @Composable
    public fun RowScope.invoke() {
      Icon(
        imageVector = Icons.Default.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
      Spacer(modifier = Modifier.width(8.dp))
      AppText(text = "分享给AI大模型进行总结和提问")
    }
}
