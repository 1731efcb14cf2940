package com.telvovex.app.data.local.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telvovex.app.data.local.db.dao.DeviceInfoDao
import com.telvovex.app.data.local.db.dao.PairedDeviceDao
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.dao.TranscriptionSegmentsDao
import com.telvovex.app.data.local.db.entity.DeviceInfoEntity
import com.telvovex.app.data.local.db.entity.PairedDeviceEntity
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity

/**
 * 本地 Room 数据库（文件 recorder_card_db，见 DatabaseModule）。
 *
 * A fresh install is created directly at version 17. Older installs are brought up one step at a
 * time by the migrations below; each only adds the columns that the entities carry beyond the
 * version-2 tables, so nothing stored is rewritten.
 */
@Database(
    entities = [
        RecordingFileEntity::class,
        TranscriptionSegmentEntity::class,
        PairedDeviceEntity::class,
        DeviceInfoEntity::class
    ],
    version = 17,
    exportSchema = true
)
abstract class TelvoVexDatabase : RoomDatabase() {
    abstract fun recordingFilesDao(): RecordingFilesDao
    abstract fun transcriptionSegmentsDao(): TranscriptionSegmentsDao
    abstract fun pairedDeviceDao(): PairedDeviceDao
    abstract fun deviceInfoDao(): DeviceInfoDao

    companion object {
        /** 录音标题 */
        val MIGRATION_2_3 = addColumns(2, 3, "recording_files" to "title TEXT")

        /** 音频格式 */
        val MIGRATION_3_4 = addColumns(3, 4, "recording_files" to "audioFormat TEXT")

        /** 分段情绪 */
        val MIGRATION_4_5 = addColumns(4, 5, "transcription_segments" to "emotion TEXT NOT NULL DEFAULT ''")

        /** 设备剩余存储百分比 */
        val MIGRATION_5_6 = addColumns(5, 6, "device_info" to "storageFreePercent INTEGER NOT NULL DEFAULT 0")

        /** 设备 SN 与 CPU ID */
        val MIGRATION_6_7 = addColumns(
            6, 7,
            "device_info" to "deviceSn TEXT NOT NULL DEFAULT ''",
            "device_info" to "cpuId TEXT NOT NULL DEFAULT ''"
        )

        /** 服务端文件 id 与音频 sha256 */
        val MIGRATION_7_8 = addColumns(
            7, 8,
            "recording_files" to "backendFileId INTEGER",
            "recording_files" to "backendSha256 TEXT"
        )

        /** 上传阶段 */
        val MIGRATION_8_9 = addColumns(8, 9, "recording_files" to "uploadStatus TEXT")

        /** 转写任务 id */
        val MIGRATION_9_10 = addColumns(9, 10, "recording_files" to "transcribeTaskId INTEGER")

        /** 转写失败原因 */
        val MIGRATION_10_11 = addColumns(10, 11, "recording_files" to "transcriptionError TEXT")

        /** 设备硬件版本 */
        val MIGRATION_11_12 = addColumns(11, 12, "device_info" to "hardwareVersion TEXT NOT NULL DEFAULT ''")

        /** 录音归属用户 */
        val MIGRATION_12_13 = addColumns(12, 13, "recording_files" to "ownerUserId INTEGER")

        /** 转写请求 id（重试时复用） */
        val MIGRATION_13_14 = addColumns(13, 14, "recording_files" to "transcriptionRequestId TEXT")

        /** 冻结的 ASR 模型 */
        val MIGRATION_14_15 = addColumns(14, 15, "recording_files" to "transcriptionAsrModel TEXT")

        /** 总结本地编辑标记 */
        val MIGRATION_15_16 = addColumns(15, 16, "recording_files" to "summaryEditedLocally INTEGER NOT NULL DEFAULT 0")

        /** 行版本号与总结失败原因 */
        val MIGRATION_16_17 = addColumns(
            16, 17,
            "recording_files" to "version INTEGER NOT NULL DEFAULT 0",
            "recording_files" to "summaryErrorMessage TEXT"
        )

        /**
         * One migration step made of ALTER TABLE … ADD COLUMN statements, given as table to column
         * definition.
         */
        private fun addColumns(from: Int, to: Int, vararg columns: Pair<String, String>) =
            object : Migration(from, to) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    columns.forEach { (table, column) ->
                        db.execSQL("ALTER TABLE `$table` ADD COLUMN $column")
                    }
                }
            }
    }
}
