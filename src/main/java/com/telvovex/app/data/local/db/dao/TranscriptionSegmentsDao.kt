/*
 * Reads and edits the transcription segments of one recording, keyed by fileId. Reads return
 * segments in startTime order, either as a Flow that re-emits on table changes or as a one-shot
 * list.
 */
package com.telvovex.app.data.local.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TranscriptionSegmentsDao {
    /**
     * Ordering by startTime gives playback order whatever order the segments were inserted in.
     */
    @Query("SELECT * FROM transcription_segments WHERE fileId = :fileId ORDER BY startTime ASC")
    fun getSegmentsByFileId(fileId: Long): Flow<List<TranscriptionSegmentEntity>>

    @Query("SELECT * FROM transcription_segments WHERE fileId = :fileId ORDER BY startTime ASC")
    suspend fun getSegmentsByFileIdSync(fileId: Long): List<TranscriptionSegmentEntity>

    @Insert
    suspend fun insertSegment(segment: TranscriptionSegmentEntity): Long

    @Insert
    suspend fun insertSegments(segments: List<TranscriptionSegmentEntity>)

    @Delete
    suspend fun deleteSegment(segment: TranscriptionSegmentEntity)

    /**
     * Removes every segment of the file, the same statement as
     * RecordingFilesDao.deleteResultSegments.
     */
    @Query("DELETE FROM transcription_segments WHERE fileId = :fileId")
    suspend fun deleteSegmentsByFileId(fileId: Long)

    @Update
    suspend fun updateSegment(segment: TranscriptionSegmentEntity)
}
