/*
 * Defines a Room table row holding one speaker's timed text passage, grouped by fileId, with
 * emotion defaulting to empty.
 */
package com.telvovex.app.data.local.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index on fileId then startTime lets the database filter by fileId and order by
 * startTime from the index.
 */
@Entity(
    tableName = "transcription_segments",
    indices = [Index(value = ["fileId", "startTime"])]
)
data class TranscriptionSegmentEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val fileId: Long,
    val speaker: String,
    val startTime: Int,
    val endTime: Int,
    val content: String,
    val emotion: String = ""
)
