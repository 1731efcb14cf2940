/*
 * Draws transcription and summary tabs over one shared MutableState; each tab is selected when the
 * state holds its value, and clicking it sets that value.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun TabsContent(selectedTab: MutableState<DetailTab>) {
    // Keying remember on selectedTab keeps each click lambda across recompositions.
    Tab(
        selected = selectedTab.value == DetailTab.TRANSCRIPTION,
        onClick = remember(selectedTab) { { selectedTab.value = DetailTab.TRANSCRIPTION } },
        text = { RecordingDetailScreenLambda13.invoke() }
    )
    Tab(
        selected = selectedTab.value == DetailTab.SUMMARY,
        onClick = remember(selectedTab) { { selectedTab.value = DetailTab.SUMMARY } },
        text = { RecordingDetailScreenLambda14.invoke() }
    )
}
