/*
 * Forwards, for each Preferences snapshot, whether the user disabled discharge.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DischargeDisabledByUserCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key becomes false, so discharge counts as not disabled by default.
        val v = value[DevicePreferences.PreferencesKeys.DISCHARGE_DISABLED_BY_USER] ?: false
        collector.emit(v)
    }
}
