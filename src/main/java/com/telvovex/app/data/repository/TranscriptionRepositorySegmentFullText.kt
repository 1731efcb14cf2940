/*
 * Gives a segment as speaker, colon, space, then content, e.g. "A: hi".
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity

internal val TranscriptionSegmentEntity.segmentFullText: CharSequence
    get() = "$speaker: $content"
