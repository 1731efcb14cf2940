/*
 * Binds each domain repository interface, plus the demo recording source, to its data-layer class,
 * so callers depend only on the interfaces. It also supplies the two network services. The @Binds
 * functions stay abstract because Hilt only aliases an implementation it already knows how to
 * build. The services come from their own getInstance accessors, so Hilt hands out whatever object
 * those return.
 */
package com.telvovex.app.di

import com.telvovex.app.data.local.demo.DemoRecordingDataSource
import com.telvovex.app.data.network.AsrService
import com.telvovex.app.data.network.OssUploadService
import com.telvovex.app.data.repository.ComplaintRepository
import com.telvovex.app.data.repository.DeviceRepository
import com.telvovex.app.data.repository.RecordingRepository
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.domain.repository.IComplaintRepository
import com.telvovex.app.domain.repository.IDemoRecordingDataSource
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.domain.repository.IRecordingRepository
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    /**
     * With Singleton scope, every injection of IRecordingRepository gets the same
     * RecordingRepository.
     */
    @Binds
    @Singleton
    abstract fun bindRecordingRepository(recordingRepository: RecordingRepository): IRecordingRepository

    @Binds
    @Singleton
    abstract fun bindTranscriptionRepository(transcriptionRepository: TranscriptionRepository): ITranscriptionRepository

    @Binds
    @Singleton
    abstract fun bindDeviceRepository(deviceRepository: DeviceRepository): IDeviceRepository

    @Binds
    @Singleton
    abstract fun bindComplaintRepository(complaintRepository: ComplaintRepository): IComplaintRepository

    @Binds
    @Singleton
    abstract fun bindDemoRecordingDataSource(dataSource: DemoRecordingDataSource): IDemoRecordingDataSource

    companion object {

        @Provides
        @Singleton
        fun provideOssUploadService(): OssUploadService {
            return OssUploadService.getInstance()
        }

        @Provides
        @Singleton
        fun provideAsrService(): AsrService {
            return AsrService.getInstance()
        }
    }
}
