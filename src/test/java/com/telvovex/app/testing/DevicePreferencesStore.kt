package com.telvovex.app.testing

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.robolectric.Shadows.shadowOf

/**
 * DevicePreferences keeps one DataStore per process (the preferencesDataStore delegate), while
 * Robolectric gives every test a new data directory in the same process: without this, a test reads
 * what earlier tests wrote, in the first test's directory.
 *
 * [reopen] closes the current instance; the next access opens a new DataStore over the running
 * test's files (call it first in a test for fresh preferences, or after writing to read them back
 * from disk).
 */
object DevicePreferencesStore {
    fun reopen() = reopen("com.telvovex.app.data.local.datastore.DevicePreferencesKt", "devicePreferencesDataStore")

    /** [reopen] for every DataStore of the app: preferences, the backend session, the ASR settings. */
    fun reopenAll() {
        reopen()
        reopen("com.telvovex.app.data.backend.BackendSessionStoreKtKt", "backendSessionDataStore")
        reopen("com.telvovex.app.data.repository.TranscriptionRepositoryKt", "dataStore")
    }

    private fun reopen(fileClass: String, property: String) {
        val delegate = Class.forName(fileClass)
            .getDeclaredField("$property\$delegate")
            .apply { isAccessible = true }
            .get(null)
        val scope = delegate.javaClass.getDeclaredField("scope").apply { isAccessible = true }
        // Cancelling the store's scope closes its file connection, so a new instance may open it.
        val job = (scope.get(delegate) as CoroutineScope).coroutineContext[kotlinx.coroutines.Job]!!
        job.cancel()
        // An edit runs its transform in the caller's context, often the main thread: the main looper
        // runs until the store's work has ended, or a write still in flight would wait for it forever.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(1)
        }
        scope.set(delegate, CoroutineScope(Dispatchers.IO + SupervisorJob()))
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}
