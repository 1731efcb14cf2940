/*
 * Holds a transcription's full text, its parsed segments and a title that may be null.
 */
package com.telvovex.app.data.backend

data class BackendParsedTranscription(
    val fullText: String,
    val segments: List<BackendParsedSegment>,
    val title: String?,
)
