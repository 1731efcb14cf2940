/*
 * Builds the app's single Room database, registers its schema migrations and an open-time cleanup,
 * and hands out its DAOs through Hilt's singleton component. Every DAO provider takes the database
 * from provideDatabase, so all injected DAOs share that one instance. The open callback fires
 * after Room has created or migrated the schema, so its UPDATE runs against the current
 * recording_files columns.
 */
package com.telvovex.app.di

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telvovex.app.data.local.db.TelvoVexDatabase
import com.telvovex.app.data.local.db.dao.DeviceInfoDao
import com.telvovex.app.data.local.db.dao.PairedDeviceDao
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.dao.TranscriptionSegmentsDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Room 数据库依赖注入模块
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): TelvoVexDatabase {
        // The file name picks the on-disk database, so changing it would open an empty one. Room
        // chains migrations by their start and end versions, not list order, so MIGRATION_14_15
        // placed last still runs between 13_14 and 15_16. No destructive fallback is set, so an
        // upgrade with no migration path makes Room fail on open.
        return Room.databaseBuilder(
            context,
            TelvoVexDatabase::class.java,
            "recorder_card_db"
        )
            .addMigrations(
                TelvoVexDatabase.MIGRATION_2_3,
                TelvoVexDatabase.MIGRATION_3_4,
                TelvoVexDatabase.MIGRATION_4_5,
                TelvoVexDatabase.MIGRATION_5_6,
                TelvoVexDatabase.MIGRATION_6_7,
                TelvoVexDatabase.MIGRATION_7_8,
                TelvoVexDatabase.MIGRATION_8_9,
                TelvoVexDatabase.MIGRATION_9_10,
                TelvoVexDatabase.MIGRATION_10_11,
                TelvoVexDatabase.MIGRATION_11_12,
                TelvoVexDatabase.MIGRATION_12_13,
                TelvoVexDatabase.MIGRATION_13_14,
                TelvoVexDatabase.MIGRATION_15_16,
                TelvoVexDatabase.MIGRATION_16_17,
                TelvoVexDatabase.MIGRATION_14_15
            )
            .addCallback(object : RoomDatabase.Callback() {
                // Any row still UPLOADING at open is left over from an earlier run. For example, a
                // row with no transcribeTaskId and an empty error becomes FAILED, gets status NONE
                // and the retry message, and takes the current time in milliseconds as updatedAt.
                // A row with a task ID keeps its transcription status and any non-empty error.
                override fun onOpen(db: SupportSQLiteDatabase) {
                    super.onOpen(db)

                    // 打开数据库时，遗留的 UPLOADING 记录标记为失败；
                    // 已有转写任务 ID 的记录保留其转写状态。
                    db.execSQL(
                        """
                        UPDATE recording_files
                        SET
                            uploadStatus = 'FAILED',
                            transcriptionStatus = CASE
                                WHEN transcribeTaskId IS NULL THEN 'NONE'
                                ELSE transcriptionStatus
                            END,
                            transcriptionError = CASE
                                WHEN transcriptionError IS NULL OR transcriptionError = ''
                                THEN '上次同步意外中断，请重试'
                                ELSE transcriptionError
                            END,
                            updatedAt = ?
                        WHERE uploadStatus = 'UPLOADING'
                        """.trimIndent(),
                        arrayOf(System.currentTimeMillis())
                    )
                }
            })
            .build()
    }
    
    /**
     * Each DAO provider only reads an accessor on the shared database, and the Singleton scope
     * keeps one DAO object per component.
     */
    @Provides
    @Singleton
    fun provideRecordingFilesDao(database: TelvoVexDatabase): RecordingFilesDao {
        return database.recordingFilesDao()
    }
    
    @Provides
    @Singleton
    fun provideTranscriptionSegmentsDao(database: TelvoVexDatabase): TranscriptionSegmentsDao {
        return database.transcriptionSegmentsDao()
    }
    
    @Provides
    @Singleton
    fun providePairedDeviceDao(database: TelvoVexDatabase): PairedDeviceDao {
        return database.pairedDeviceDao()
    }
    
    @Provides
    @Singleton
    fun provideDeviceInfoDao(database: TelvoVexDatabase): DeviceInfoDao {
        return database.deviceInfoDao()
    }
}
