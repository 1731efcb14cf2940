/*
 * Renders one recording as a clickable card with its title, at most one status tag, its creation
 * time and its duration. RecordingFileCard builds the layout and hands the tag to StatusTag, which
 * picks a label from the upload, summary and transcription states and draws it with Tag.
 * Timestamps go through SimpleDateFormat instances kept at file level, and durations through
 * formatDuration.
 */
package com.telvovex.app.presentation.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.presentation.localization.AppText

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val fileDateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
/**
 * Built once, so the locale is read when the file is first loaded, not on each recomposition.
 * Minute precision, so a time like 14:05:59 shows as "14:05".
 */
private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

/**
 * The opt-in is needed for combinedClickable on the title, which is an experimental foundation
 * API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RecordingFileCard(
    recordingFile: RecordingFile,
    onClick: () -> Unit,
    onTitleLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The whole card calls onClick, and the title forwards the same callback, so a plain tap does
    // the same thing on either.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // The inner column takes weight 1, so it fills the row's width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // 左侧信息
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 标题行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 lets the title shrink and ellipsize on one line, so the status tag
                    // beside it keeps its full width. combinedClickable takes taps on the title: a
                    // tap runs onClick, and a long press runs onTitleLongClick. When
                    // onTitleLongClick is null, a long press does nothing.
                    AppText(
                        text = recordingFile.displayTitle,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f)
                            .combinedClickable(
                                onClick = onClick,
                                onLongClick = { onTitleLongClick?.invoke() }
                            )
                    )
                    // StatusTag may emit nothing, and then the title takes the whole row.
                    StatusTag(recordingFile)
                }

                // 日期 + 时长
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // createdAt is read as epoch milliseconds, because Date(Long) takes
                    // milliseconds.
                    AppText(
                        text = formatDateTime(recordingFile.createdAt),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // duration is passed as whole seconds, for example 125 shows as "02:05".
                    AppText(
                        text = formatDuration(recordingFile.duration),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

@Composable
private fun StatusTag(file: RecordingFile) {
    // newExpiresAt is compared against epoch milliseconds. The file counts as new until that
    // moment passes.
    val isNew = file.newExpiresAt > System.currentTimeMillis()
    val trimmedTitle = file.title?.trim().orEmpty()
    // The trimmed title is compared with the untrimmed fileName. A title of " a.m4a " with
    // fileName "a.m4a" is not custom, so the file still gets a tag.
    val hasCustomTitle = trimmedTitle.isNotBlank() && trimmedTitle != file.fileName

    // Branches are checked in order, so the first match wins. An uploadStatus that no branch
    // matches shows no tag.
    when {
        // Uploading is checked first, so an upload in progress hides every summary and
        // transcription state.
        file.uploadStatus == UploadStatus.UPLOADING -> {
            Tag("同步中", MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer)
        }
        // 已重命名的云端文件：直接显示文件名，不显示标记
        file.uploadStatus == UploadStatus.UPLOADED && file.summaryStatus == SummaryStatus.COMPLETED && hasCustomTitle -> {}
        // Uploaded files never get the NEW tag, even when isNew is true.
        file.uploadStatus == UploadStatus.UPLOADED -> {
            // 已上传文件显示实际状态，不显示NEW
            when {
                // A completed summary outranks every transcription state, so a file that is
                // summarized and failed transcription shows the summary tag.
                file.summaryStatus == SummaryStatus.COMPLETED -> {
                    Tag("已总结", MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.secondaryContainer)
                }
                file.transcriptionStatus == TranscriptionStatus.COMPLETED -> {
                    Tag("已转写", MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.secondaryContainer)
                }
                file.transcriptionStatus == TranscriptionStatus.PROCESSING -> {
                    Tag("转写中", MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer)
                }
                file.transcriptionStatus == TranscriptionStatus.FAILED -> {
                    Tag("转写失败", MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.errorContainer)
                }
                else -> {
                    // Reached when there is no completed summary and transcription is not
                    // COMPLETED, PROCESSING or FAILED.
                    Tag("已同步", MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.tertiaryContainer)
                }
            }
        }
        // 已重命名的本地文件：直接显示文件名，不显示标记
        file.uploadStatus == UploadStatus.LOCAL && file.summaryStatus == SummaryStatus.COMPLETED && hasCustomTitle -> {}
        // This branch is reached only for local files that lack either a completed summary or a
        // custom title.
        file.uploadStatus == UploadStatus.LOCAL -> {
            // 本地文件状态判断：已总结优先级最高，然后是已转写、转写中、转写失败
            when {
                // 已总结优先级最高
                file.summaryStatus == SummaryStatus.COMPLETED -> {
                    Tag("已总结", MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.secondaryContainer)
                }
                file.transcriptionStatus == TranscriptionStatus.COMPLETED -> {
                    Tag("已转写", MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.secondaryContainer)
                }
                file.transcriptionStatus == TranscriptionStatus.PROCESSING -> {
                    Tag("转写中", MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer)
                }
                file.transcriptionStatus == TranscriptionStatus.FAILED -> {
                    Tag("转写失败", MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.errorContainer)
                }
                // NEW is checked after all transcription states, so a local file with any such
                // state never shows NEW, even before newExpiresAt.
                isNew -> {
                    Tag("NEW", MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.errorContainer)
                }
                else -> {
                    // The fallback for local files once the NEW window has passed.
                    Tag("本地已下载", MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.surfaceVariant)
                }
            }
        }
    }
}

@Composable
private fun Tag(text: String, textColor: androidx.compose.ui.graphics.Color, containerColor: androidx.compose.ui.graphics.Color) {
    // The background is the container color at 50 percent alpha, while the text keeps its full
    // color. Padding comes after background, so the colored shape covers the padding too.
    Box(
        modifier = Modifier
            .background(
                color = containerColor.copy(alpha = 0.5f),
                shape = MaterialTheme.shapes.small
            )
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        AppText(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = textColor
        )
    }
}

private fun formatFileName(fileName: String, createdAt: Long): String {
    return fileDateTimeFormatter.format(Date(createdAt))
}

private fun formatDateTime(timestamp: Long): String {
    return dateTimeFormatter.format(Date(timestamp))
}

/**
 * Minutes are not capped at 59. For example, 3725 seconds gives 62 minutes and 5 seconds, shown as
 * "62:05".
 */
internal fun formatDuration(seconds: Int): String {
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    // %02d pads each part to two digits, so 65 seconds shows as "01:05".
    return String.format("%02d:%02d", minutes, remainingSeconds)
}
