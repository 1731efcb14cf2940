/*
 * Shows the account's remaining transcription minutes in a single row card, given null while the
 * value is not known.
 */
package com.telvovex.app.presentation.screens.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText

/**
 * Header card of the task list: the transcription minutes the account has left, "--" until known.
 */
@Composable
internal fun RemainingMinutesCard(remainingMinutes: Int?) {
    // The card fills the width less 16dp on each side; label and value sit at opposite ends of its
    // row.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppText("剩余转写时长", style = MaterialTheme.typography.titleMedium)
            // Example: 120 shows "120 分钟"; 0 still shows "0 分钟", and only null shows "--".
            AppText(
                remainingMinutes?.let { "$it 分钟" } ?: "--",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
