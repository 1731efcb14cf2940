/*
 * Application class that initialises the recorder manager and push notification channels at
 * startup. It also gives WorkManager a configuration that builds workers through
 * TranscriptionWorkerFactory.
 */
package com.telvovex.app

import android.app.Application
import androidx.work.Configuration
import com.telvovex.app.data.worker.TranscriptionWorkerFactory
import com.telvovex.app.push.PushNotificationChannels
import dagger.hilt.android.HiltAndroidApp
import wy.android.vm.vmailib.service.recorderManager

@HiltAndroidApp(Application::class)
open class TelvoVexApplication : Hilt_TelvoVexApplication(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        recorderManager.init(this)
        PushNotificationChannels.create(this)
    }

    /**
     * The getter builds a new Configuration with a new factory on every read.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(TranscriptionWorkerFactory())
            .build()
}
