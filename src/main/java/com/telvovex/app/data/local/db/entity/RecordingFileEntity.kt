package com.telvovex.app.data.local.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room row for one recording, stored in table recording_files. An id of 0 lets Room assign a new
 * key on insert. The status columns are plain strings, so the database accepts any value, and
 * changing a field changes the table schema.
 */
@Entity(tableName = "recording_files")
data class RecordingFileEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val fileName: String,
    val title: String? = null,  // 录音标题，用于显示
    val audioFormat: String? = null,
    val filePath: String?,
    /** 原始录音文件大小（字节） */
    val fileSize: Long,
    val duration: Int, // 时长（秒）
    val downloadedAt: Long,
    val newExpiresAt: Long,
    /** Compared without regard to case, as the writers store both 'completed' and 'COMPLETED'. */
    @ColumnInfo(collate = ColumnInfo.NOCASE)
    val transcriptionStatus: String, // PENDING, PROCESSING, COMPLETED, FAILED
    val transcriptionContent: String?,
    val ossFileUrl: String?,
    @ColumnInfo(collate = ColumnInfo.NOCASE)
    val summaryStatus: String,
    val summaryContent: String?,
    val createdAt: Long,
    val updatedAt: Long,
    /** 服务端文件 id */
    val backendFileId: Long? = null,
    /** 音频 sha256；未知时为 null */
    val backendSha256: String? = null,
    /** 服务端上传阶段 */
    val uploadStatus: String? = null,
    val transcribeTaskId: Long? = null,
    val transcriptionRequestId: String? = null,
    val transcriptionError: String? = null,
    val transcriptionAsrModel: String? = null,
    /** 该文件所属的登录用户 id；可为空 */
    val ownerUserId: Long? = null,
    /** 总结是否在本地编辑过 */
    val summaryEditedLocally: Boolean = false,
    /** 每次状态变更加一（见 RecordingFilesDao） */
    val version: Long = 0,
    /** 总结失败原因，如 summary_task_failed */
    val summaryErrorMessage: String? = null
)
