package com.telvovex.app.data.repository

import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity
import com.telvovex.app.domain.model.TranscriptionSegment

import kotlinx.coroutines.flow.FlowCollector

internal class SegmentsMapCollector(
    private val collector: FlowCollector<List<TranscriptionSegment>>,
    private val repository: TranscriptionRepository
) : FlowCollector<List<TranscriptionSegmentEntity>> {
    override suspend fun emit(
        value: List<TranscriptionSegmentEntity>
    ) {
        // Element order is kept, and an empty entity list is still emitted as an empty list.
        collector.emit(value.map { repository.run { it.toDomain() } })
    }
}
