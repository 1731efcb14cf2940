/*
 * Projects a stream of preferences snapshots onto one nullable string, emitting once per snapshot
 * through a wrapping Collector that is created for each collect call.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the last login email, null when unset. */
class LastLoginEmailFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(Collector(collector))
    }

    class Collector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A missing key is forwarded as null, and the value is emitted again on every upstream
            // snapshot, even when this key has not changed.
            downstream.emit(value[DevicePreferences.PreferencesKeys.LAST_LOGIN_EMAIL])
        }
    }
}
