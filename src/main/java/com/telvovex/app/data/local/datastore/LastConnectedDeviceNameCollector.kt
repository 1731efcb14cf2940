/*
 * Passes on the stored name of the last connected device for each Preferences snapshot.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastConnectedDeviceNameCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // There is no default, so an unset key is emitted as null.
        collector.emit(value[DevicePreferences.PreferencesKeys.LAST_CONNECTED_DEVICE_NAME])
    }
}
