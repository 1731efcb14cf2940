/*
 * Converts each preferences snapshot into one boolean for the caller; collect wraps the given
 * collector, so the key is read per emission and no state is kept between snapshots or
 * collections.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the mobile-network upload setting, false when unset. */
class MobileNetworkUploadEnabledFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(Collector(collector))
    }

    class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Only an absent key takes the false default; a stored true or false is forwarded as
            // is, once per upstream emission.
            downstream.emit(value[DevicePreferences.PreferencesKeys.MOBILE_NETWORK_UPLOAD_ENABLED] ?: false)
        }
    }
}
