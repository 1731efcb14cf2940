/*
 * Reads the auto-download flag from each Preferences snapshot it receives and forwards that flag
 * downstream.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoDownloadEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key has never been written, this emits true.
        collector.emit(value[DevicePreferences.PreferencesKeys.AUTO_DOWNLOAD_ENABLED] ?: true)
    }
}
