package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.domain.model.TranscriptionSegment

/**
 * 片段ID获取函数
 */
val SegmentIdKey: (TranscriptionSegment) -> Long = { it.id }
