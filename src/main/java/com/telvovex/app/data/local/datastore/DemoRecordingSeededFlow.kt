/*
 * Turns each preferences snapshot from upstream into one boolean for the caller by wrapping the
 * caller's collector in a Collector that reads a single key.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the demo recording seed flag, false when unset. */
class DemoRecordingSeededFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(Collector(collector))
    }

    class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Comparing with == true maps both a missing key and a stored false to false, so no
            // separate default is needed.
            downstream.emit(value[DevicePreferences.PreferencesKeys.DEMO_RECORDING_SEEDED] == true)
        }
    }
}
