/*
 * Presents a flow of segment-entity lists as domain-segment lists; upstream is subscribed only
 * when collect is called, once for each collection.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity
import com.telvovex.app.domain.model.TranscriptionSegment

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SegmentsMapFlow(
    private val upstream: Flow<List<TranscriptionSegmentEntity>>,
    private val repository: TranscriptionRepository
) : Flow<List<TranscriptionSegment>> {
    override suspend fun collect(collector: FlowCollector<List<TranscriptionSegment>>) {
        // SegmentsMapCollector converts each emitted list before passing it on to the caller's
        // collector.
        upstream.collect(SegmentsMapCollector(collector, repository))
    }
}
