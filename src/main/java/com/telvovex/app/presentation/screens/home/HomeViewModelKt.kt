/*
 * Filters recordings first by tab, then by a trimmed, case-insensitive search on display title or
 * file name, and then sorts the result. nowMillis defaults to the system clock but can be passed
 * in to pin the time.
 */
@file:JvmName("HomeViewModelKt")

package com.telvovex.app.presentation.screens.home

import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.TranscriptionStatus

fun filterRecordingFiles(
    files: List<RecordingFile>,
    tab: RecordingTab,
    searchQuery: String,
    nowMillis: Long = System.currentTimeMillis()
): List<RecordingFile> {
    val byTab = when (tab) {
        RecordingTab.ALL -> files
        // Keeps files downloaded within the last seven days: 7*24*60*60*1000 = 604,800,000 ms
        // before nowMillis, with the boundary excluded.
        RecordingTab.RECENT -> files.filter { file ->
            file.downloadedAt > nowMillis - 7L * 24 * 60 * 60 * 1000
        }
        RecordingTab.TRANSCRIBED -> files.filter { file ->
            file.transcriptionStatus == TranscriptionStatus.COMPLETED
        }
    }
    val normalizedQuery = searchQuery.trim()
    // An empty or whitespace-only query skips the search step.
    val bySearch = if (normalizedQuery.isEmpty()) {
        byTab
    } else {
        byTab.filter { file ->
            file.displayTitle.contains(normalizedQuery, ignoreCase = true) ||
                file.fileName.contains(normalizedQuery, ignoreCase = true)
        }
    }
    // Demo recording goes last, the rest by file name descending
    return bySearch.sortedWith(
        compareBy<RecordingFile> { it.fileName == "demo_recording.wav" }
            .thenByDescending { it.fileName }
    )
}
