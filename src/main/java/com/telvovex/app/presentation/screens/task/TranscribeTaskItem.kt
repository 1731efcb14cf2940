package com.telvovex.app.presentation.screens.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovex.app.data.backend.BackendTaskResponse
import com.telvovex.app.presentation.localization.AppText

/**
 * One transcription task: its title (the first title the backend gives, else the file name), its
 * transcription state (2 = done, 3 = failed, else running) and the minutes it used.
 */
@Composable
internal fun TranscribeTaskItem(task: BackendTaskResponse, onClick: () -> Unit) {
    val title = listOf(task.title, task.summaryTitle, task.recordingTitle, task.fileTitle)
        .firstOrNull { !it.isNullOrBlank() } ?: task.fileName
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AppText(
                title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                translate = false
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                when (task.transcribeStatus) {
                    2 -> AppText("已转写", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    3 -> AppText("转写失败", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                    else -> AppText("转写中", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
                }
                task.minutesUsed?.let {
                    AppText("$it 分钟", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (task.transcribeStatus == 3) {
                task.transcribeError?.takeIf { it.isNotBlank() }?.let {
                    AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
