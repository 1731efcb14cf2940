package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.domain.model.TranscriptionSegment

/**
 * 跳转到片段函数
 */
fun SeekToSegment(
    viewModel: RecordingDetailViewModel,
    segment: TranscriptionSegment
): () -> Unit = { viewModel.seekToSegment(segment) }
