/*
 * Forwards, for each Preferences snapshot, whether device permissions have already been requested.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HasRequestedDevicePermissionsCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key counts as not yet requested, so this emits false.
        val v = value[DevicePreferences.PreferencesKeys.HAS_REQUESTED_DEVICE_PERMISSIONS] ?: false
        collector.emit(v)
    }
}
